/*
 * Keeps a table of named cookies, each with an optional expiry, in memory and saves it to one
 * binary file. The constructor loads the file and drops entries that have expired. setCookie
 * updates or inserts an entry and then rewrites the whole file through saveCookie. getCookie and
 * getCookieURI skip expired entries; getCookieURI also skips local ones and percent-encodes values
 * as UTF-8. The file holds an int count followed by that many records in the Cookie.read/write
 * format.
 */
package com.zennobex.android.jgxcore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JNIDomain 
{
	/**
	 * Record format: a UTF key and, unless the key is empty, a UTF value, a long expiry and a
	 * boolean local flag.
	 */
	public class Cookie
	{
		public String sKey;
		public String sVal;
		/**
		 * Absolute time in epoch milliseconds; 0 means the cookie never expires.
		 */
		public long   iExpire = 0;
		public boolean bLocal = false;
		
		public void read( DataInputStream istream )
		{
			try
			{
				sKey = istream.readUTF();
				// An empty key marks the placeholder record that write emits for a null key or
				// value; it loads as a local cookie with no value.
				if ( sKey.length() <= 0 )
				{
					sVal = null;
					iExpire = 0;
					bLocal  = true;
				}
				else
				{		
					sVal = istream.readUTF();
					iExpire = istream.readLong();
					bLocal  = istream.readBoolean();
				}
			}
			catch ( java.io.IOException e )
			{
				iExpire = 0;
			}
		}
		
		public void write( DataOutputStream oostream )
		{
			try
			{
				// Still writes one string, so the number of records matches the count written
				// first.
				if ( null == sVal || null == sKey )
				{
					oostream.writeUTF("");	
				}
				else
				{				
					oostream.writeUTF(sKey);	
					oostream.writeUTF(sVal);
					oostream.writeLong(iExpire);
					oostream.writeBoolean(bLocal);
				}
			}
			catch ( java.io.IOException e )
			{
				iExpire = 0;
			}				
		}
	};
	
	private File mFile = null;
	private Hashtable<String, Cookie> htCookies = new Hashtable<String, Cookie>();
	/**
	 * Characters that encode leaves unescaped only in full-URI mode.
	 */
	private final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
	
	public JNIDomain( File cookieFile )
	{
		mFile = cookieFile;
		
        FileInputStream   istream  = null;
        DataInputStream oistream = null;
		
		try 
		{	
			// If the file exists, and we can read from it, we'll do that and
			// read any key-value string pairs.
			if (mFile.canRead())
			{
				istream = new FileInputStream(mFile);
				oistream = new DataInputStream( istream );
			}
		} 
		catch (Exception e) 
		{
			istream  = null;
			oistream = null;
		}
		
		try
		{
			if ( null != oistream )
			{
				// One timestamp is used to filter every loaded record.
				long iCurTime = System.currentTimeMillis();
				int iCntCookies = oistream.readInt();
				// A truncated or corrupt file ends this loop through the catch below, and the
				// entries read so far are kept.
				for ( int i = 0; i < iCntCookies; i++ )
				{
					Cookie oCookie = new Cookie();
					oCookie.read(oistream);
					//only store valid cookies
					if ( oCookie.iExpire > iCurTime 
						 || 0 == oCookie.iExpire )
					{
						// If a key appears twice, the later record replaces the earlier one.
						htCookies.put( oCookie.sKey, oCookie );
					}
				}
			}
		}
		catch ( Exception e )
		{	
		}		
		finally
		{
			if (null != istream) 
			{
				try
				{
					istream.close();
				}
				catch (Exception e)
				{
				}
			}				
			if (null != oistream) 
			{
				try 
				{
					oistream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Opening the FileOutputStream truncates the file. If the open fails, mFile becomes null and
	 * later calls write nothing; an empty table leaves a zero-byte file, which the constructor
	 * loads as an empty table.
	 */
	public void saveCookie()
	{
        DataOutputStream ostream = null;
		
		try 
		{
			if (mFile != null)
				ostream = new DataOutputStream( new FileOutputStream(mFile) );
		} 
		catch (Exception e) 
		{
			ostream = null;
			mFile = null;
			return;
		}
 
		// Counts the table by walking its keys, so the count equals its size.
		int iNonEmpty = 0;
		Enumeration<String> oKeys = htCookies.keys();
		while (oKeys.hasMoreElements())
		{
			oKeys.nextElement();
			++iNonEmpty;
		}	
		
		//no cookies should be saved
		if ( iNonEmpty <= 0 )
		{
			try 
			{
				if (ostream != null)
					ostream.close();
			} catch (IOException e) {/*ignore*/}
			return;
		}
		
		try 
		{
			// The count comes first, matching the constructor's readInt.
			ostream.writeInt( iNonEmpty );

			oKeys = htCookies.keys();
			while (oKeys.hasMoreElements())
			{
				String key = oKeys.nextElement();
				Cookie oCookie = htCookies.get(key);
				oCookie.write( ostream );
			}
			
			ostream.close();
		} catch (Exception e) 
		{
			try 
			{
				if (ostream != null)
					ostream.close();
			} catch (IOException e2) {/*ignore*/}
		}		
	}
	
	public String getCookie( String sName )
	{
		Cookie oCookie = htCookies.get(sName);
		if ( null == oCookie )
			return null;
		
		//expired
		if (  oCookie.iExpire <= System.currentTimeMillis()
		      && 0 != oCookie.iExpire ) 
		{
			return null;
		}		
		
		return oCookie.sVal;
	}

	public void setCookie( String sKey, String sValue, long iExpire, boolean bLocal )
	{
		//record is existing
		Cookie oCookie = htCookies.get(sKey);
		if ( null != oCookie )
		{
			oCookie.sVal = sValue;		
			// The argument is a lifetime relative to now: 60000 stores now+60000, while 0 keeps
			// the cookie permanent.
			oCookie.iExpire = iExpire==0?0:System.currentTimeMillis()+iExpire;
			oCookie.bLocal = bLocal;
			
			saveCookie();
			return;		
		}
		
		//insert record
		oCookie = new Cookie();
		
		oCookie.sKey = sKey;
		oCookie.sVal = sValue;		
		oCookie.iExpire = iExpire==0?0:System.currentTimeMillis()+iExpire;
		oCookie.bLocal = bLocal;
		
		htCookies.put( sKey, oCookie );
		
		saveCookie();
	}
	
	public void clearCookies()
	{
		// Clears memory only; the file is rewritten at the next setCookie.
		htCookies.clear();
	}
	
	/**
	 * Joins "key=value" pairs, appending sSeparator after each pair. It skips empty values, expired
	 * and local cookies. With ";" the result is "a=1;b=2".
	 */
	public String getCookieURI( String sSeparator )
	{
		long iCurrent = System.currentTimeMillis();
		
		Enumeration<Cookie> oCookieIter = htCookies.elements();
		StringBuffer oURI = new StringBuffer();
		while ( oCookieIter.hasMoreElements() )
		{
			Cookie oCookie = oCookieIter.nextElement();
			
			//value is invalid
			if ( null == oCookie.sVal || oCookie.sVal.length() <= 0 )
				continue;
			//expired
			if (  oCookie.iExpire <= iCurrent
			      && 0 != oCookie.iExpire ) 
			{
				continue;
			}		
			//local cookie
			if ( oCookie.bLocal )
			{
				continue;
			}
					
			oURI.append( oCookie.sKey );
			oURI.append( '=' );
			// In non-full mode reserved characters are escaped too, so "a b;c" becomes
			// "a%20b%3bc".
			oURI.append( encode(oCookie.sVal,false) );			
			oURI.append( sSeparator );
		}
		
		//remove the last separator
		if ( oURI.length() > 0 )
			oURI.setLength(oURI.length()-sSeparator.length());
		
		return oURI.toString();
	}
	
	/**
	 * Letters, digits and -_.!~*'() are never escaped; full-URI mode also keeps the reserved set.
	 */
	private boolean encodeUnescaped(char c, boolean fullUri)
	{
		if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9')) 
		{
			return true;
		}
		if ("-_.!~*'()".indexOf(c) >= 0)
		{
			return true;
		}
		if (fullUri)
		{
			return URI_DECODE_RESERVED.indexOf(c) >= 0;
		}
		return false;
	}	

	private String encode(final String sURI,final boolean isFullUri)
	{
		byte[] utf8Buf = null;
		StringBuffer sb = null;

		char[] chars = sURI.toCharArray();
		int length = chars.length;
		for (int k = 0; k != length; ++k)
		{
			int ch = chars[k];
			if (encodeUnescaped((char)ch, isFullUri))
			{
				if (sb != null)
				{
					sb.append((char)ch);
				}
			} else
			{
				// Nothing is allocated until the first character that needs escaping; the prefix
				// copied before it is trimmed to its first k characters. If nothing needs
				// escaping, the original string is returned.
				if (sb == null)
				{
					sb = new StringBuffer(length + 3);
					sb.append(sURI);
					sb.setLength(k);
					utf8Buf = new byte[6];
				}
				//combine a surrogate pair into one code point
				if (0xD800 <= ch && ch <= 0xDBFF)
				{
					++k;
					// Example: the pair D83D DE00 gives (0x3D<<10)+0x200+0x10000 = 0x1F600.
					ch = ((ch - 0xD800) << 10) + (chars[k] - 0xDC00) + 0x10000;
				}
				int L = oneUcs4ToUtf8Char(utf8Buf, ch);
				for (int j = 0; j < L; j++)
				{
					int d = 0xff & utf8Buf[j];
					sb.append('%');
					sb.append(toHexChar(d >>> 4));
					sb.append(toHexChar(d & 0xf));
				}
			}
		}
		return (sb == null) ? sURI : sb.toString();
	}

	/**
	 * Length is 1 below 0x80, otherwise 2 plus one byte for each further 5 bits above bit 11.
	 * Example: 0xE9 gives the trail byte 0xA9 and the lead byte 0x100-0x40+3 = 0xC3, which encode
	 * turns into "%c3%a9".
	 */
	private int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char) {
		int utf8Length = 1;

		if ((ucs4Char & ~0x7F) != 0) {
			int a = ucs4Char >>> 11;
			utf8Length = 2;
			while (a != 0) {
				a >>>= 5;
				++utf8Length;
			}

			int i = utf8Length;
			// fills the buffer backward from the last byte to the second
			while (--i > 0) {
				utf8Buffer[i] = (byte) ((ucs4Char & 0x3F) | 0x80);
				ucs4Char >>>= 6;
			}
			// 0x100-(1<<(8-n)) sets the top n bits (0xC0 for 2 bytes, 0xE0 for 3), and the
			// remaining high bits of the code point are added to it.
			utf8Buffer[0] = (byte) (0x100 - (1 << (8 - utf8Length)) + ucs4Char);
			return utf8Length;
		}

		utf8Buffer[0] = (byte) ucs4Char;
		return utf8Length;
	}
	
	private char toHexChar(int i)
	{
		// Produces lowercase hex digits.
		return (char) ((i < 10) ? i + '0' : i - 10 + 'a');
	}
}
