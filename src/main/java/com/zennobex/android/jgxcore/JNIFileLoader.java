package com.zennobex.android.jgxcore;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class JNIFileLoader 
{
	private final String TAG = "FileLoader";

	/**
	 * Gates the cache and HTTP trace logs in loadFile; error logs are written regardless of it.
	 */
	private final Boolean mDebug = false;

	/**
	 * Request priorities handed to the HTTP hub with each request; a batch POST uses PRIORITY_RES
	 * plus its stub count.
	 */
	public final int PRIORITY_MAX = 1000;
	public final int PRIORITY_PAGE = 800;
	public final int PRIORITY_DWR = 500;
	public final int PRIORITY_RES = 200;
	public final int PRIORITY_MIN = 0;
	
	public String mDKTPath = null;
	/**
	 * Extra key passed to TextKit.getURLCacheName for cache names, set and cleared by setAppCache
	 * and closeAppCache.
	 */
	public String mAppCache = null;
	
	public TimeZone mTimeZone = null;
	/**
	 * Built in the default zone at construction; getDateString reuses this one calendar on every
	 * call, overwriting its time.
	 */
	public Calendar mCalendar = null;
	
	/**
	 * Queued stubs: loadFile puts a stub here when iSync is nonzero and in mSyncList when it is
	 * zero; update drains both from the front.
	 */
	private Vector<FileStub> mAsyncList = new Vector<FileStub>(); 
	private Vector<FileStub> mSyncList = new Vector<FileStub>();  
	/**
	 * In-flight HTTP stubs, kept so reset can cancel them; each listener removes its stub when the
	 * request finishes, fails or is cancelled.
	 */
	private Vector<JNIHttpStub> vHttpList = new Vector<JNIHttpStub>(); 
	/**
	 * Batches being filled during the current update; sendBatches sends them and empties the list.
	 */
	public Vector<BatchStub> vBatchList = new Vector<BatchStub>(); 
	public JNIApp mMainApp = null;
	
	/**
	 * Root of the on-disk cache, chosen in the constructor.
	 */
	public File mCacheDir = null;
	public File mTempDir = null;  

	/**
	 * Load flags tested bit by bit: NO_CACHECHECK skips reading the cache, NO_CACHESAVE skips
	 * saving the response, NO_UPDATECHECK accepts a cached copy of any age, and NO_CACHE is 1|2 =
	 * 3, both of the first two.
	 */
	public final int NO_CACHECHECK = 1;
	public final int NO_CACHESAVE = 2;
	public final int NO_UPDATECHECK = 4;
	public final int NO_CACHE = 3;

	/**
	 * Picks the cache root, then creates the temp directory and the 32 slot directories, so later
	 * saves can open files in them without creating parents.
	 */
	public JNIFileLoader(JNIApp app)
	{
		mMainApp = app;
		  
		Context mContext = mMainApp.mMainActivity;
		Method curmethod = null;
		Method methods[] = null;
		// getExternalFilesDir is found by reflection, matched by its name, one String parameter
		// and a File return; any failure leaves curmethod null.
		try{
			methods = Class.forName("android.content.Context").getDeclaredMethods();
			for ( int i=0; i < methods.length; i++ )
			{
				Method method = methods[i];
				Class pvec[] = method.getParameterTypes();
				String name = method.getName();
				if ( name.equals( "getExternalFilesDir" ) && 1 == pvec.length )
				{
					if ( pvec[0].toString().equals( "class java.lang.String" ) && method.getReturnType().toString().equals( "class java.io.File" ) )
					{
						curmethod = method;
						break;
					} 
				}   
			} 
		}catch(Throwable e)
		{
		}
		if ( null != curmethod )
		{
			try{
				// new Object[1] passes one null argument, asking for the root external files
				// directory; an exception from the call falls back to getFilesDir.
				mCacheDir = (File)curmethod.invoke( mContext, new Object[1] );
			}catch( Exception e )
			{
				mCacheDir = mContext.getFilesDir();
			}  
		}
        // A null result from the reflected call, or no method found, also falls back to the
        // internal files directory.
        if ( null == mCacheDir )
        	mCacheDir = mContext.getFilesDir();
        if (!mCacheDir.exists())
        	mCacheDir.mkdirs();
        mTempDir = new File(mCacheDir,"temp");
        if (!mTempDir.exists())
        	mTempDir.mkdirs();
        mTimeZone = TimeZone.getDefault();
        mCalendar = Calendar.getInstance();
        // Slot names are two digits, 0 giving "00" and 31 giving "31", matching the "%02d/" prefix
        // used in every cache path.
        for (int i = 0; i < 32; ++ i)
        {
        	File tSlot = new File(mCacheDir,String.format("%02d",i));
        	if (!tSlot.exists())
            	tSlot.mkdirs();
        }
	}
	
	/**
	 * Drops every queued stub and pending batch and cancels each in-flight HTTP request; the batch
	 * masks from setHttpBatch are kept.
	 */
	public void reset()
	{
		mAsyncList.removeAllElements();
		mSyncList.removeAllElements();
		for (int i = 0; i < vHttpList.size();++ i)
			vHttpList.elementAt(i).cancel();		
		vHttpList.removeAllElements();
		vBatchList.removeAllElements();
	}
	
	// Formats as "Sun Jan 01 00:00:00 2000"
	public String getDateString(Date date)
	{		 
		String sDate = "";  
		mCalendar.setTime(date);
	    switch(mCalendar.get(Calendar.DAY_OF_WEEK))   
	    {   
	        case Calendar.SUNDAY:sDate += "Sun"; break; 
	        case Calendar.MONDAY:sDate += "Mon"; break; 
	        case Calendar.TUESDAY:sDate += "Tue"; break; 
	        case Calendar.WEDNESDAY:sDate += "Wed"; break; 
	        case Calendar.THURSDAY:sDate += "Thu"; break; 
	        case Calendar.FRIDAY:sDate += "Fri"; break; 
	        case Calendar.SATURDAY:sDate += "Sat"; break;
            default:
            	break;	        
	    }
	    sDate += " ";
	    switch(mCalendar.get(Calendar.MONTH))   
	    {   
	        case Calendar.JANUARY:sDate += "Jan"; break; 
	        case Calendar.FEBRUARY:sDate += "Feb"; break; 
	        case Calendar.MARCH:sDate += "Mar"; break; 
	        case Calendar.APRIL:sDate += "Apr"; break; 
	        case Calendar.MAY:sDate += "May"; break; 
	        case Calendar.JUNE:sDate += "Jun"; break; 
	        case Calendar.JULY:sDate += "Jul"; break; 
	        case Calendar.AUGUST:sDate += "Aug"; break;
	        case Calendar.SEPTEMBER:sDate += "Sep"; break;
	        case Calendar.OCTOBER:sDate += "Oct"; break;
	        case Calendar.NOVEMBER:sDate += "Nov"; break;
	        case Calendar.DECEMBER:sDate += "Dec"; break;
            default:
            	break;	        
	    }
	    sDate += " ";	 
	    // Day, hour, minute and second get a leading zero below 10, so 5 becomes "05" while 12
	    // stays "12".
	    int myDate = mCalendar.get(Calendar.DATE);
	    if (myDate < 10)
	    	sDate += "0";	    
	    sDate += myDate;
	    sDate += " ";	    
	    int myHour = mCalendar.get(Calendar.HOUR_OF_DAY);
	    if (myHour < 10)
	    	sDate += "0";	    
	    sDate += myHour;	    
	    sDate += ":";	    
	    int myMinute = mCalendar.get(Calendar.MINUTE);
	    if (myMinute < 10)
	    	sDate += "0";  
	    sDate += myMinute;
	    sDate += ":";	    
	    int mySecond = mCalendar.get(Calendar.SECOND);
	    if (mySecond < 10)
	    	sDate += "0";  
	    sDate += mySecond;
	    sDate += " ";    
	    sDate += mCalendar.get(Calendar.YEAR);	
	    return sDate;
	}
	
	/**
	 * One cache record: iTime is when the copy was saved or last renewed by a 304, iMaxAge its
	 * lifetime in seconds with a negative value never expiring, and iLastUsed is set on each save
	 * and on each fallback.
	 */
	public class CacheStub
	{
		public String sURL = null;
		public String sContentType = null;
		public long iLastUsed = 0;
		public long iTime = 0;
		public int iMaxAge = -1; 
		public byte[] fileData = null;
	};

	/**
	 * Reads the record from slot file "NN/name", with NN from TextKit.getCacheSlotNum and the name
	 * from TextKit.getURLCacheName with mAppCache. The header is read in saveCacheFile's order,
	 * and the bytes that remain become fileData. Returns null if the root is unset, the file can't
	 * be read or any read fails.
	 */
	public CacheStub getCacheFile(String sURL)
	{
		if (null == mCacheDir)
			return null;
		try
		{			
			String sCacheName = TextKit.getURLCacheName(sURL,mAppCache); 
			int iCacheSlot = TextKit.getCacheSlotNum(sURL);
			String sCacheFile = String.format("%02d/%s", iCacheSlot,sCacheName);
			File tFile = new File(mCacheDir, sCacheFile);  			
			if ( !tFile.canRead() )
				return null;			
			DataInputStream in = new DataInputStream(new FileInputStream(tFile));
			CacheStub pCS = new CacheStub();
			pCS.sURL = in.readUTF();
			pCS.sContentType = in.readUTF();
			pCS.iLastUsed = in.readLong();
			pCS.iTime = in.readLong();
			pCS.iMaxAge = in.readInt();
			pCS.fileData = new byte[in.available()];
			in.read(pCS.fileData);
			in.close();
			return pCS;	
		} 
		catch (Exception e)
		{
		}
		return null; 
	}

	/**
	 * Writes a record in the field order getCacheFile reads back, replacing any file already
	 * stored for the URL. Errors are swallowed after the stream is closed, so callers never see a
	 * failed save.
	 */
	public void saveCacheFile(CacheStub iCS)
	{
		DataOutputStream out = null;
		try
		{
			String sCacheName = TextKit.getURLCacheName(iCS.sURL,mAppCache);     
			int iCacheSlot = TextKit.getCacheSlotNum(iCS.sURL);  
			String sCacheFile = String.format("%02d/%s",  iCacheSlot, sCacheName);
			File tFile = new File(mCacheDir, sCacheFile);    
			out = new DataOutputStream(new FileOutputStream(tFile));  
			out.writeUTF(iCS.sURL);
			out.writeUTF(iCS.sContentType);	
			out.writeLong(iCS.iLastUsed);
			out.writeLong(iCS.iTime);
			out.writeInt(iCS.iMaxAge);
			out.write(iCS.fileData);
			out.close(); 
		}  
		catch (Exception e)
		{
			try{
				if (out!=null)
					out.close();
			}catch(Exception e2)
			{
			}
		}		
	}

	/**
	 * Walks only one level below mCacheDir, which reaches the records because they sit directly in
	 * the slot directories.
	 */
	public void clearCache()
	{
		File myFiles[] = mCacheDir.listFiles();
		if (myFiles!=null)
		{
		   for (int i = 0;i<myFiles.length;i++)
		   {
			   try{
				   // The slot and temp directories stay; only the files in them go.
				   if (myFiles[i].isDirectory())
					   clearCache(myFiles[i].getName(), "", "");
				   else if (!myFiles[i].getName().startsWith("cookie_"))
					   myFiles[i].delete();
			   }catch(Exception e)
			   {
			   }
		   } 
		}
	}

	/**
	 * The value takes part in every cache name computed after this call.
	 */
	public void setAppCache(String sAppCache) 
	{
		mAppCache = sAppCache;
	}

	public void closeAppCache() 
	{
		mAppCache = null;
	}
	
	/**
	 * Deletes files directly in mCacheDir/myPath that start with prefix and end with endfix, an
	 * empty string matching anything, and always keeps "cookie_" files. Prefix "img_" with endfix
	 * ".png" deletes "img_1.png" but keeps "img_1.jpg".
	 */
	private void clearCache(String myPath,String prefix,String endfix) 
	{
		File myFiles[] = new File(mCacheDir,myPath).listFiles();
		if (myFiles!=null)
		{
		   for (int i = 0;i<myFiles.length;i++)
		   {
			   try{
				   String sMyFileName = myFiles[i].getName();
				   if (!sMyFileName.startsWith("cookie_"))
				   {
					   if (prefix.length()>0&&!sMyFileName.startsWith(prefix))
						   continue;
					   if (endfix.length()>0&&!sMyFileName.endsWith(endfix))
						   continue;
					   myFiles[i].delete(); 
				   }
			   }catch(Exception e)
			   {
			   }
		   } 
		}
	}

	/**
	 * Removes the cache entry for sURL or, when the cache name holds a '*', every entry in all 32
	 * slots that matches the text around it.
	 */
	public void clearSystemCache(String sURL)
	{
		String sCacheFile;
		if (mDKTPath!=null 
				&& sURL.startsWith("dkt_") 
				&& sURL.length()>4+mDKTPath.length())
			sURL = "dkt://"+sURL.substring(4+mDKTPath.length());
		// A null app cache is passed here, whereas clearAppCache passes mAppCache.
		String sCacheName = TextKit.getURLCacheName(sURL,null);
		int in = sCacheName.indexOf('*');
		if (-1 != in)
		{
			// Text before the first '*' is the prefix and everything after it the suffix, so "a*b"
			// matches names starting with "a" and ending with "b".
			String prefix = sCacheName.substring(0,in);
			String endfix = sCacheName.substring(in+1);	
			for ( int i = 0; i < 32; i ++ )   
			{  
				sCacheFile = String.format("%02d",i);
				clearCache( sCacheFile, prefix, endfix );
			}  
		}else
		{			
			// The slot is the low five bits of the URL's hash, always 0 to 31; a hash of 37 gives
			// 37 & 31 = 5 and the path "05/name".
			int iCacheSlot = (sURL.hashCode() &0x1F);  
			sCacheFile = String.format("%02d/%s", iCacheSlot, sCacheName); 
			File tFile = new File(mCacheDir, sCacheFile);  
			if (tFile.exists()) 
				tFile.delete();
		}
	} 
	
	/**
	 * Same steps as clearSystemCache, except that the cache name is built with mAppCache.
	 */
	public void clearAppCache(String sURL)
	{
		String sCacheFile;
		if (mDKTPath!=null 
				&& sURL.startsWith("dkt_") 
				&& sURL.length()>4+mDKTPath.length())
			sURL = "dkt://"+sURL.substring(4+mDKTPath.length());
		String sCacheName = TextKit.getURLCacheName(sURL,mAppCache); 
		int in = sCacheName.indexOf('*');
		if (-1 != in)
		{
			String prefix = sCacheName.substring(0,in);
			String endfix = sCacheName.substring(in+1);	
			for ( int i = 0; i < 32; i ++ )   
			{  
				sCacheFile = String.format("%02d",i);
				clearCache( sCacheFile, prefix, endfix );
			}  
		}else
		{			
			int iCacheSlot = (sURL.hashCode() &0x1F);  
			sCacheFile = String.format("%02d/%s", iCacheSlot, sCacheName); 	 
			File tFile = new File(mCacheDir, sCacheFile);  
			if (tFile.exists()) 
				tFile.delete();
		}
	}  

	public void flushAllCache(int iFlags)
	{
		
	}
	
	public void freeCache()throws Exception
	{
		
	}
	
	/**
	 * Name filter for freeCache: a non-null prefix must start the name and is cut off before the
	 * suffix test, and a non-null endfix must end what remains while being strictly shorter than
	 * it. With prefix "a" and endfix ".js", "ab.js" passes but "a.js" fails.
	 */
	private class starFileFilter implements FilenameFilter 
	{
		 	public String prefix = "";
		 	public String endfix = null;
            public boolean accept(File dir, String filename)
            {
            	if (prefix!=null)
            	{
            		if (!filename.startsWith(prefix))
            			return false;
            		filename = filename.substring(prefix.length());
            	}
            	String sEndfix = null;
            	int len = filename.length();
            	if ((endfix!=null)&&(len>endfix.length()))
            		sEndfix = filename.substring(len-endfix.length(),len);
                if ((endfix!=null)&&(endfix.equals(sEndfix)))
                    return true;
                if (endfix==null)
                	return true;
                return false;
            }
 	}
 
	/**
	 * Deletes entries directly in mCacheDir that match a mask's cache name, sparing "cookie_"
	 * files. A '*' splits the name and an empty side becomes null, so "*.js" matches any name
	 * ending in ".js"; without a '*', the whole name is the required prefix.
	 */
	public void freeCache(String sURLMask)throws Exception
	{	
	 	String sCacheName = TextKit.getURLCacheName(sURLMask,mAppCache); 
	 	String prefix = null;
	 	String endfix = null;
	 	int in = sCacheName.indexOf("*");
	 	if (in>=0)
	 	{
	 		prefix = sCacheName.substring(0,in);
	 		endfix = sCacheName.substring(in+1);
	 		if (endfix.length()<=0)	 			
	 			endfix = null;
	 		if (prefix.length()<=0)
	 			sCacheName = null;
	 		else
	 			sCacheName = prefix;
	 	}
	 	myFilter.prefix = sCacheName;
	 	myFilter.endfix = endfix;
	    File myFiles[] = mCacheDir.listFiles(myFilter);
		for ( int i = 0; i < myFiles.length; i++ )   
		{   
			try
			{
				if (!myFiles[i].getName().startsWith("cookie_"))
					myFiles[i].delete(); 
			}catch( Exception e )
			{
			}
		}
	}
 
	/**
	 * One filter instance is shared by every freeCache call, and each call sets both fields before
	 * listing.
	 */
	private final starFileFilter myFilter = new starFileFilter();
	
	/**
	 * Queues a request and returns its FileStub as the handle for cancel; nothing is loaded until
	 * update runs.
	 */
	public Object loadFile(String sURL,int iFlag,int iVersion,int iSync,int iPriority,int iCObject)
	{
		FileStub fs = new FileStub();
		fs.sURL = sURL;
		fs.iFlag = iFlag;    
		fs.iSHACode = SHACode.getCode(TextKit.getURLCacheName(sURL,mAppCache)); 
		fs.iVersion = iVersion;
		fs.iCObject = iCObject;
		fs.setPriority(iPriority);
		if (iSync!=0)
			mAsyncList.addElement(fs);
		else
			mSyncList.addElement(fs);			
		return fs; 
	}
	
	/**
	 * Same as loadFile, but carrying a POST body that FileStub.OnHttpOpen attaches when the
	 * request opens.
	 */
	public Object loadFileWithPost(String sURL,int iFlag,int iVersion,int iSync,int iPriority,int iCObject,byte[] aPostData)
	{
		FileStub fs = new FileStub();
		fs.sURL = sURL;
		fs.iFlag = iFlag;    
		fs.iSHACode = SHACode.getCode(TextKit.getURLCacheName(sURL,mAppCache)); 
		fs.iVersion = iVersion;
		fs.iCObject = iCObject;
		fs.aPostData = aPostData;
		fs.setPriority(iPriority);
		if (iSync!=0)
			mAsyncList.addElement(fs);
		else
			mSyncList.addElement(fs);			
		return fs; 
	}
	
	/**
	 * Removes the stub from both queues and cancels its HTTP request if one was issued; a stub
	 * already placed in a batch stays in it.
	 */
	public void cancel(Object mStub)
	{
		FileStub fs = (FileStub)(mStub);
		mSyncList.removeElement(fs);
		mAsyncList.removeElement(fs);
		if ((fs!=null)&&(fs.oHttpStub!=null))
			fs.oHttpStub.cancel();
	}
	  
	private native void nativeOnFileDone(int iCObject,byte[] fileData, String sContentType);
	private native void nativeOnFileError(int iCObject); 
  
	/**
	 * Runs queued loads in two rounds, then sends the batches they formed. The mSyncList round
	 * stops after 8 loads that finished at once, and loads left waiting don't count. In mAsyncList
	 * each load counts 1 and one that finished at once counts 2, so four immediate results or
	 * eight waiting loads end that round.
	 */
	public int update()
	{	 
		int iCount = 0;
		while ( (iCount<8) && (!mSyncList.isEmpty()))
		{
			FileStub fs = mSyncList.elementAt(0);
			mSyncList.removeElementAt(0);
			if (loadFile(fs)==2)
			   iCount++;	
		}
		iCount = 0;
		while ( (iCount<8) && (!mAsyncList.isEmpty()))
		{
			iCount++;
			FileStub fs = mAsyncList.elementAt(0);
			mAsyncList.removeElementAt(0);
			if (loadFile(fs)==2)
			   iCount++;	
		}
		// Batches filled by the loads above are sent now and vBatchList is emptied, so a batch
		// never outlives one update call.
		sendBatches();
		flushAllCache(1);
		return 0;
	}
 
	public int loadFile(FileStub fs)
	{
		Date dTemp = new Date();
		String sURL = fs.sURL;
		if (fs.sURL.startsWith("dkt://"))
		{
			if (mDKTPath!=null)
				sURL = mDKTPath + sURL.substring(6);
			else
				sURL = "res://" + sURL.substring(6);
		}
		if ((sURL.startsWith("cam://")) || (sURL.startsWith("capture://audio")))
		{   
			if ((fs.iFlag&NO_CACHECHECK)==0)
			{
				CacheStub iCS = getCacheFile(fs.sURL);
				if (iCS!=null)
				{
					// iMaxAge is in seconds, and the long multiply keeps large ages from
					// overflowing int. With iMaxAge 3600 the copy stays fresh while iTime +
					// 3,600,000 ms is later than now. A negative age never expires, and NO_UPDATECHECK
					// accepts the copy regardless of age.
					long mAge = iCS.iMaxAge*1000L;
					if (((fs.iFlag&NO_UPDATECHECK)!=0)||(iCS.iMaxAge<0)||(iCS.iTime+mAge>dTemp.getTime()))
					{
						if ((iCS.sContentType!=null)&&(!"".equals(iCS.sContentType)))
							fs.sContentType = iCS.sContentType;
					    else 
					       fs.sContentType = TextKit.getFileExt(fs.sURL);	     			         					     
						if (mDebug)
							Log.i(TAG, String.format("load file via cache : %s", sURL));
					    nativeOnFileDone(fs.iCObject,iCS.fileData,fs.sContentType);
					    return 2;
					}	
				   // A stale cached copy still supplies its timestamp to the request. With no
				   // copy, or with NO_CACHECHECK set, the value is 0.
				   fs.cacheTime = iCS.iTime;  
				}else
					fs.cacheTime = 0;  
			}else
				fs.cacheTime = 0;  
			// A URL matching a batch mask joins a batch and returns 0; it is requested when
			// sendBatches runs.
			if (batchFile(fs,sURL))
				return 0;
			if (mDebug)
				Log.i(TAG, String.format("load file via http : %s", sURL));
            fs.oHttpStub = mMainApp.mHttpHub.request(sURL,fs,fs.cacheTime,true,fs.iPriority);
            vHttpList.addElement(fs.oHttpStub);
            return 0;
		}else if (sURL.startsWith("file://")) 
		{
            String sPath = sURL.substring(7);
			int in = sPath.indexOf("?");
			if (in>=0)
				sPath = sPath.substring(0,in);
			in = sPath.indexOf(";");
			if (in>=0)
				sPath = sPath.substring(0,in);
			in = sPath.indexOf("#");
			if (in>=0)
				sPath = sPath.substring(0,in);
			fs.sContentType = TextKit.getFileExt(sPath);
            File tFile = new File(sPath);
            if (tFile.exists() && tFile.canRead())
            {
            	// The buffer is sized from the file's length and filled with a single read call.
            	fs.aData = new byte[(int) tFile.length()];
            	try
            	{
            		FileInputStream hInput = new FileInputStream(tFile);
            		hInput.read(fs.aData);
            		hInput.close();
                    nativeOnFileDone(fs.iCObject,fs.aData,null); 
            	}
            	catch (Exception e)
            	{
            		nativeOnFileError(fs.iCObject);
            	}
            }else
            {                  
				Log.i(TAG, String.format("load error, %s", sURL));
            	nativeOnFileError(fs.iCObject);
            }	
            // Success and failure have both been reported by now, so 2 is returned either way.
            return 2;
		}	else if (sURL.startsWith("res://")) 
		{
            String sPath = sURL.substring(6);
			int in = sPath.indexOf("?");
			if (in>=0)
				sPath = sPath.substring(0,in);
			in = sPath.indexOf(";");
			if (in>=0)
				sPath = sPath.substring(0,in);
			in = sPath.indexOf("#");
			if (in>=0)
				sPath = sPath.substring(0,in);
			fs.sContentType = TextKit.getFileExt(sPath);
			InputStream input	= null;	 
			try
			{
				input = mMainApp.mAssetManager.open("res/" + sPath);      	
			} catch (IOException e)
			{
			} 
			if (input == null)
			{                  
				Log.i(TAG, String.format("load error, %s", sURL));
				nativeOnFileError(fs.iCObject); 
				return 2;
			}
		    try 
		    {     
			   	// The stream is copied in 256-byte chunks until read returns -1.
			   	byte[] buffer = new byte[256];
			   	ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			    int ret;
			    do
			    {
			    	ret = input.read(buffer);
			    	if (ret > 0)
			    		outputstream.write(buffer, 0, ret);
			    } while (ret >= 0);
		        fs.aData = outputstream.toByteArray();
		        outputstream.close();
		        input.close();
		        nativeOnFileDone(fs.iCObject,fs.aData,null); 
		    } catch (IOException e)
		    {
				Log.i(TAG, String.format("load error, %s", sURL));
		    	nativeOnFileError(fs.iCObject);
		    }finally{
			   try{
		           input.close();
			   }
			   catch( IOException m) 
			   { 
			   }
		    } 
            return 2;
		}
		
		// Same cache check as the cam branch: a fresh copy is served at once, a stale one passes
		// its iTime to the hub, and with no copy or with NO_CACHECHECK the time sent is 0.
		long cacheTime = 0;			
		if ((fs.iFlag&NO_CACHECHECK)==0)
		{
			CacheStub iCS = getCacheFile(fs.sURL);
			if (iCS!=null)
			{
				long mAge = iCS.iMaxAge*1000L;
				if (((fs.iFlag&NO_UPDATECHECK)!=0)||(iCS.iMaxAge<0)||(iCS.iTime+mAge>dTemp.getTime()))
				{
					if ((iCS.sContentType!=null)&&(!"".equals(iCS.sContentType)))
						fs.sContentType = iCS.sContentType;
				    else 
				    	fs.sContentType = TextKit.getFileExt(fs.sURL);				     					     
					if (mDebug)
						Log.i(TAG, String.format("load file via cache : %s", sURL));
					nativeOnFileDone(fs.iCObject,iCS.fileData,fs.sContentType);
				    return 2;
				}	
				cacheTime = iCS.iTime;		        
			}	  
		}
		fs.cacheTime = cacheTime;  
		if (batchFile(fs,sURL))
			return 0;
		if (mDebug)
			Log.i(TAG, String.format("load file via http : %s", sURL));
        fs.oHttpStub = mMainApp.mHttpHub.request(sURL,fs,cacheTime,true,fs.iPriority);
        vHttpList.addElement(fs.oHttpStub);
		return 0;
	}

	/**
	 * Completes a fetched load. A null body, a 304, the status 0 used by the error paths, or any
	 * status of 400 and above falls back to the cached record, and with no record the load fails.
	 * Otherwise the data is delivered first and only then considered for saving.
	 */
	public void onFileLoad(FileStub fs,byte[] aData,long iTime,int iStatus,int iMaxAge,String sContentType)
	{
		if ((aData == null) || (iStatus == 304) || (iStatus >= 400) || (iStatus == 0))
		{  
			CacheStub iCS = getCacheFile(fs.sURL);
			if (iCS == null)
			{
				Log.i(TAG, String.format("load error, %s", fs.sURL));
				nativeOnFileError(fs.iCObject);
				return;
			} 
			// A 304 renews the record with the response's max-age and the current time, so max-age
			// 600 keeps it fresh for the next 600,000 ms; other failures reuse the copy without
			// renewing it.
			iCS.iLastUsed = System.currentTimeMillis();
	        if (iStatus == 304)
	        {
	        	iCS.iMaxAge = iMaxAge;
	        	iCS.iTime = iCS.iLastUsed;
	        }    
			aData = iCS.fileData;
			saveCacheFile(iCS);
			if ((iCS.sContentType!=null)&&(!"".equals(iCS.sContentType)))
				   fs.sContentType = iCS.sContentType;
			else
				  fs.sContentType = TextKit.getFileExt(fs.sURL);						  	
			nativeOnFileDone(fs.iCObject,aData,fs.sContentType);
		}else
		{
			fs.sContentType = sContentType;
			nativeOnFileDone(fs.iCObject,aData,sContentType);
			int iFlag = fs.iFlag;
			if (null==sContentType)
				sContentType = "";
			// The response is saved only if NO_CACHECHECK and NO_CACHESAVE are both clear and it
			// carried a date. Its content type must also contain neither "jpg" nor "jpeg" in any case.
			if ((iFlag&NO_CACHESAVE)==0)
				if ((iFlag&NO_CACHE)==0)
					if ((iTime>0)&&(sContentType.toLowerCase().indexOf("jpg")<0)&&(sContentType.toLowerCase().indexOf("jpeg")<0))
					{
						// iTime is the local clock, not the response date, so freshness is
						// measured from when the copy was saved.
						CacheStub iCS = new CacheStub();  
						iCS.sURL = fs.sURL;
						iCS.iLastUsed = System.currentTimeMillis();
				        iCS.iTime = System.currentTimeMillis();
				        iCS.iMaxAge = iMaxAge;
				        iCS.sContentType = sContentType;
				        iCS.fileData = aData;
				        saveCacheFile(iCS);
					}
		}
	}
	
    /**
     * Per-request state and HTTP listener for a single load; oHttpStub is set once a request is
     * issued.
     */
    public class FileStub implements JNIHttpListener
    {
    	public String sURL = null;
    	public long iSHACode = 0;
    	public byte[] aPostData = null;
    	public byte[] aData = null;
    	public int iFlag = 0; 
    	public int iVersion = 0;
    	public JNIHttpStub oHttpStub = null;
    	public String sContentType = "";
    	public int iPriority = 0;
    	public long cacheTime = 0;;
    	public int iCObject = 0;
    	
    	public int getPriority()
    	{
    		return iPriority;
    	}
    	
    	/**
    	 * A priority change also reaches the live request, if one exists.
    	 */
    	public void setPriority(int priority)
    	{
    		iPriority = priority;
    		if (oHttpStub != null)
    			oHttpStub.setPriority(priority);
    	}
 
		/**
		 * A non-empty aPostData turns the request into a POST carrying it; otherwise the hub's
		 * default method stays.
		 */
		public int OnHttpOpen(JNIHttpStub stub)
		{
			if((aPostData!=null)&&(aPostData.length>0))
			{
				stub.setMethod(JNIHttpStub.JNIHTTP_POST); 
				stub.setRequestContent(aPostData);
			}
			return 0;
		}

		public int OnHttpDone(JNIHttpStub stub)
		{
			String sControl = stub.getRespondHeader("Cache-Control");
			String sContentType = stub.getRespondHeader("Content-Type");
			int iMaxAge = -1;
			if (sControl!=null)
			{
				// max-age=0 or no-cache sets NO_CACHE, so onFileLoad will not save
				// this response.
				if ((-1 != sControl.indexOf("max-age=0"))||(-1 != sControl.indexOf("no-cache")))
					iFlag |= NO_CACHE;
				else
				{
				   // The number after "max-age=" runs to the next comma, so "public, max-age=600,
				   // must-revalidate" gives 600. A value that isn't an integer makes parseInt
				   // throw out of this callback.
				   int in = sControl.indexOf("max-age=");
				   if (in>=0)
					   iMaxAge = Integer.parseInt(sControl.substring(in+"max-age=".length()).split(",")[0].trim());
				}	
			       
			}
			vHttpList.removeElement(stub);
			onFileLoad(this,stub.getRespondContent(),stub.getDate(),stub.getStatusCode(),iMaxAge,sContentType);
			
			return 0;
		}

		public int OnHttpError(JNIHttpStub stub)
		{
			vHttpList.removeElement(stub);
			// Null data with status 0 sends onFileLoad to the cached copy, or to an error when
			// there is none.
			onFileLoad(this,null,0,0,0,"");
			return 0;
		}

		/**
		 * A cancelled load reports nothing to native code.
		 */
		public int OnHttpCancel(JNIHttpStub stub)
		{
			vHttpList.removeElement(stub);
			return 0;
		} 
    }
    
    /**
     * Collects stubs whose URLs share a batch mask and fetches them together in one POST to the
     * batch URL held in sURL.
     */
    public class BatchStub implements JNIHttpListener
    {
    	public String sURL = null;
    	public String sURLMask = null;
    	public Vector<FileStub> iStubList = new Vector<FileStub>();;
    	public JNIHttpStub oHttpStub = null;

		/**
		 * No stubs clears the batch, one stub is requested on its own, and two or more go as one
		 * POST with priority PRIORITY_RES plus the count, so 5 stubs give 205.
		 */
		public void endBatch()
		{
			int size = iStubList.size();
			if (size==0)
			{
				sURL = null;
				sURLMask = null;
			}else if ((size==1))
		    {
		    	FileStub fs = iStubList.elementAt(0);
	            // A dkt URL was matched as loadFile translated it, so it is sent that way.
	            fs.oHttpStub = mMainApp.mHttpHub.request(fs.sURL.startsWith("dkt://") ? mDKTPath + fs.sURL.substring(6) : fs.sURL,fs,fs.cacheTime,true,fs.iPriority);
	            vHttpList.addElement(fs.oHttpStub);
	            sURL = null;
				sURLMask = null; 
		    }else
		    {
		    	oHttpStub = mMainApp.mHttpHub.request(sURL,this,0,true,PRIORITY_RES+size);
		    	oHttpStub.setMethod(JNIHttpStub.JNIHTTP_POST);
		    	vHttpList.addElement(oHttpStub);
		    }
		}

		public int OnHttpOpen(JNIHttpStub stub)
		{
			// The body is the stub count, then each stub's URL and its cacheTime as formatted by
			// getDateString; a cacheTime of 0 formats as the epoch in the default zone.
			OutputBuf oBuffer = new OutputBuf();
			int nums = iStubList.size();
			try 
			{   
				oBuffer.WriteInt(nums);
			} catch (IOException e)
			{
			} 
			for (int i=0;i<nums;i++)
				try 
				{
			    	FileStub fs = iStubList.elementAt(i);  
					oBuffer.WriteUTF8(fs.sURL);
					Date date = new Date(fs.cacheTime);
					oBuffer.WriteUTF8(getDateString(date));
				} catch (Exception e)
				{
				}   
			stub.setRequestContent(oBuffer.ToByteArray());
			oBuffer.close();
			return 0;		
		}

		/**
		 * A 200 reply holds one entry per stub in request order: int status, UTF-8 content type,
		 * int max-age, int length and that many bytes. Each entry goes through onFileLoad dated
		 * with the local time, and any other status sends every stub to its cached copy or an
		 * error.
		 */
		public int OnHttpDone(JNIHttpStub stub)
		{
			int iStatus = stub.getStatusCode();
			int nums = iStubList.size();
			if (iStatus==200)
			{
				InputBuf iBuffer = new InputBuf();  
				byte[] aRespond = stub.getRespondContent();
				iBuffer.SetBuf(aRespond);
				for (int i=0;i<nums;i++)
					try 
					{
						iStatus = iBuffer.ReadInt();
						String sContentType = iBuffer.ReadUTF8();
						int iMaxAge = iBuffer.ReadInt();
				    	FileStub fs = iStubList.elementAt(i);
				    	long iTime = System.currentTimeMillis();
				    	int size = iBuffer.ReadInt();
				    	// A length of 0 or less leaves aData null, which onFileLoad handles as a
				    	// failed load.
				    	byte[] aData = null;
				    	if (size > 0)
				    	{
				    		// A length larger than the whole response counts as a read error
				    		// before any array is allocated.
				    		if ((aRespond == null) || (size > aRespond.length))
				    			throw new IOException("invalid batch entry size: " + size);
				    		aData = new byte[size];
				    		iBuffer.ReadData(aData);
				    	}
				    	onFileLoad(fs,aData,iTime,iStatus,iMaxAge,sContentType);
					} catch (IOException e)
					{
						// The entries from here on can't be told apart, so each falls back to
						// its cached copy or reports an error.
						for (; i<nums; i++)
							onFileLoad(iStubList.elementAt(i),null,0,0,0,"");
					} 
				iBuffer.close();
			}else
			{
				for (int i=0;i<nums;i++)
				{		    	
			    	FileStub fs = iStubList.elementAt(i);  
			    	onFileLoad(fs,null,0,0,0,"");
				}
			}
			vHttpList.removeElement(stub);
			return 0;
		}

		/**
		 * Every stub in the batch falls back to its cached copy or reports an error.
		 */
		public int OnHttpError(JNIHttpStub stub)
		{
			int nums = iStubList.size();
			for (int i=0;i<nums;i++)
			{		    	
		    	FileStub fs = iStubList.elementAt(i);  
		    	onFileLoad(fs,null,0,0,0,"");
			}
			vHttpList.removeElement(stub);
			return 0;
		}

		public int OnHttpCancel(JNIHttpStub stub)
		{ 
			vHttpList.removeElement(stub);
			return 0;
		} 
    }
    
	/**
	 * Reuses a batch whose mask is the very String object given, compared by reference, and that
	 * holds 10 or fewer stubs, so one batch can grow to 11. batchFile passes the stored mask
	 * element, so a mask finds its own batch; otherwise a new batch is listed.
	 */
	public BatchStub getBatch(String sURLMask,String sURL)
	{
		int mSize = vBatchList.size();
		for (int i=0;i<mSize;i++)
		{
			BatchStub bs = vBatchList.elementAt(i);
			if ((bs.sURLMask == sURLMask)&&(bs.iStubList.size()<=10))
				return bs;
		}  
		BatchStub bs = new BatchStub();
		bs.sURLMask = sURLMask;
		bs.sURL = sURL;
		vBatchList.addElement(bs);
		return bs;
	} 
	
	/**
	 * The first registered mask that prefixes sURL decides; sURL is the rewritten URL from
	 * loadFile, so masks match the dkt-translated form.
	 */
	public boolean batchFile(FileStub fs,String sURL)
	{
		int mSize = vBatchURLMasks.size();
		for (int i=0;i<mSize;i++)
		{
		   String sMask = vBatchURLMasks.elementAt(i);
		   if (sURL.startsWith(sMask))
		   {
			   BatchStub bs = getBatch(sMask,vBatchURLs.elementAt(i));
			   if (bs!=null)
			   {
			       bs.iStubList.addElement(fs);
			       return true;
			   }
			   return false; 
		   }
		} 
		return false;
	}

	public void sendBatches()
	{
		int mSize = vBatchList.size();
		for (int i=0;i<mSize;i++)
		{
		   vBatchList.elementAt(i).endBatch();
		}
		vBatchList.removeAllElements();
	}
	
	/**
	 * Parallel lists: the mask at index i is served by the batch URL at the same index, and
	 * setHttpBatch keeps them aligned.
	 */
	private Vector<String> vBatchURLMasks = new Vector<String>();
	private Vector<String> vBatchURLs = new Vector<String>();
	
	/**
	 * A known mask gets the new URL, or is removed when the URL is null or empty; an unknown mask
	 * is appended with the URL as given.
	 */
	public void setHttpBatch(String sURLMask,String sURL) 
	{
		int mSize = vBatchURLMasks.size();
		for (int i=0;i<mSize;i++)
			if (vBatchURLMasks.elementAt(i).equals(sURLMask))
			{
				if ((sURL!=null)&&(sURL.length()>0))
					vBatchURLs.setElementAt(sURL,i);
				else
				{
					vBatchURLMasks.removeElementAt(i);
					vBatchURLs.removeElementAt(i);
				}
				return;
			} 
		vBatchURLMasks.addElement(sURLMask);
		vBatchURLs.addElement(sURL);
	}
	
}
