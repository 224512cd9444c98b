package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream {

	private int pos;
	private byte[] data;


	public JNIStream(JNIApp owner,String filename)
	{
		pos = 0;
		data = null;
		
		if ( filename.startsWith("res://") )
		{
			String resName = "res/" + filename.substring(6);

			InputStream is = null;
			try {
				is = owner.mAssetManager.open(resName);
			} catch ( IOException e ) {
			}
			
			if ( is!=null ) {
				try {
					byte[] buffer = new byte[256];
					ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			        int byteLen;

			        // Loops until read gives a negative count; a zero count writes nothing and the
			        // loop goes on.
			        do {
			            byteLen = is.read(buffer);
			            if ( byteLen > 0 )
			            	byteArrayOS.write(buffer, 0, byteLen);

			        } while ( byteLen >= 0 );
			        data = byteArrayOS.toByteArray();

			        byteArrayOS.close();
			        is.close();

				} catch ( IOException e ) {
			    }
			}
		}
        else{
			File file = new File(filename);
			
			if ( file.exists() && file.canRead() ) {
				data = new byte[ (int) file.length() ];
				try {
					FileInputStream fis = new FileInputStream(file);
					fis.read(data);
					fis.close();
				} catch ( Exception e ) {
					data = null;
				}
			}
		}
	}

	public void close()
	{
		data = null;
	}

	public byte[] read(int size)
	{
		if ( data == null )
			return null;
		
		byte[] buf;
		
		int leftLen = data.length - pos;
		// Clamps to the bytes left: with 10 bytes and pos 8, read(5) returns 2 bytes and leaves
		// pos at 10.
		int len = size>leftLen ? leftLen : size;
		
		buf = new byte[len];		
		System.arraycopy(data, pos, buf, 0, len);
		
		pos += len;
					
		return buf;
	}

	public int seek(int offset,int origin)
	{
		// Origin 0 is absolute, 1 is relative to pos and 2 moves to the end; other values leave
		// pos as it is, and 0 is returned in every case.
		switch(origin){
			case 0:
				pos = offset;
				break;
			case 1:
				pos += offset;
				break;
			case 2:
				pos = data==null ? 0 : data.length;
				break;
		}
		
		return 0;
	}

	public int tell()
	{
		return pos;
	}

	
	public int write(byte[] b){
		return 0;
	}
}
