/*
 * Static file helpers that report success as 0 and failure as -1 instead of throwing: a byte copy,
 * a move done as copy then delete, a delete, recursive directory creation and directory removal.
 * The methods hold no state and do not call one another.
 */
package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JNIOSKit {

	public static int copyFile(String pathFrom, String pathTo) {
		try (FileInputStream in = new FileInputStream(new File(pathFrom));
				FileOutputStream out = new FileOutputStream(pathTo)) {

			// Copies in 5120-byte chunks. read returns -1 only at end of file, and each write uses
			// the count actually read, so a short last chunk is not padded.
			byte[] buf = new byte[5120];
			int count;

			while ( true ) {
				count = in.read(buf);
				if ( count == -1 )
					break;
				out.write(buf, 0, count);
			}

			return 0;

		} catch ( FileNotFoundException e ) {
			return -1;

		} catch ( IOException e ) {
			return -1;
		}
	}

	public static int moveFile(String pathFrom, String pathTo) {
		File fileFrom = new File(pathFrom);
		try (FileInputStream in = new FileInputStream(fileFrom);
				FileOutputStream out = new FileOutputStream(pathTo)) {

			byte[] buf = new byte[5120];
			int count;

			while ( true ) {
				count = in.read(buf);
				if ( count == -1 )
					break;
				out.write(buf, 0, count);
			}

			// The source is deleted only after every byte has been written and it is closed. The
			// delete result is not checked, so 0 is returned either way.
			in.close();
			fileFrom.delete();

			return 0;

		} catch ( FileNotFoundException e ) {
			return -1;

		} catch ( IOException e ) {
			return -1;
		}
	}

	public static int deleteFile(String path) {
		File file = new File(path);
		file.delete();

		// 0 is returned whether or not the delete succeeded, even when the path does not exist.
		return 0;
	}
	
	public static int mkDir(String path) {
		File dir = new File(path);
		dir.mkdirs();
		
		return 0;
	}	
	
	public static int rmDir(String path) {
		File folder = new File(path);
		// -1 only when the path is not an existing directory; otherwise 0 whatever delete reports.
		if ( folder.exists() && folder.isDirectory() ) {
			folder.delete();
			return 0;
		}
			
		return -1;
	}
	
	public static File[] findFile(String path) {
		return null;
	}
}
