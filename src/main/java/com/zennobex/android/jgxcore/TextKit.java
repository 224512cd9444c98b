/*
 * Static string helpers for URL handling, text layout and URI percent-encoding. URLCompoents
 * splits a URL into protocol, host, domain (protocol plus host) and directory path, which genURL
 * uses to resolve a link against a base. isBreakableChar decides whether a line may break before a
 * character, and breakalbeString scans a range for the first such point. The cache helpers strip
 * the fragment, ';' parameters and, for .jml links, the query, then hash the URL into one of 32
 * slots or turn it into a file-safe name. encode and decode convert between text and %XX UTF-8
 * escapes and share one reserved-character set.
 */
package com.zennobex.android.jgxcore;

public class TextKit {

	
	public static class URLCompoents
	{
		URLCompoents( String url )
		{
			this.url = url;		
			
			int index = this.url.indexOf( "://" );
			// Without a scheme separator no part can be told apart, so every field holds the whole
			// url.
			if( index < 0 )
			{
				this.domain = this.url;
				this.path = this.url;
				this.host  = this.url;
				this.protocol = this.url;
			}
			else
			{
				this.protocol = this.url.substring( 0, index );
				
				index += 3;
				
				int nextIndex = this.url.indexOf( "/", index );
				if( nextIndex >= 0 )
				{
					this.host = this.url.substring( index, nextIndex );
					this.domain = this.url.substring( 0, nextIndex );
					// path runs to the last '/' of the whole url and keeps that slash, so a
					// trailing file name is dropped.
					index = this.url.lastIndexOf( '/' );
					this.path = this.url.substring( 0, index + 1 );
				}
				else
				{
					this.host = this.url.substring( index  );
					this.domain = this.url;
					this.path = this.domain  + "/" ;
				}
			}
		}
		
		public String url = null;
		public String domain = null;
		public String path = null;
		public String host = null;
		public String protocol = null;
	};
	
	public static URLCompoents parseURL( String url )
	{
		return new URLCompoents(  url );
	}
	
	public static String genURL( String baseurl, String relativeurl )
	{		
		URLCompoents hCompoents = new URLCompoents(  baseurl );
		
		int index = relativeurl.indexOf( "://" );
		if( index >= 0 )
		{
			return relativeurl;
		}
		else if( relativeurl.startsWith( "/" ) )
		{
			return hCompoents.domain + relativeurl;
		}
		else
		{
			return hCompoents.path + relativeurl;
		}
	}
	
	/**
	 * Letters are ASCII only, but digits are tested with Character.isDigit, which also accepts
	 * non-ASCII decimal digits.
	 */
	public static boolean isLetterOrDigit( char ch )
	{
		if ( ( ch >= 'a' && ch <= 'z' ) ||
				( ch >= 'A' && ch <= 'Z' ) || Character.isDigit( ch )  )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Tells whether a line may break between position - 1 and position; position 0 never breaks,
	 * and position must be a valid index. A letter or digit after an ASCII letter stays joined
	 * ("ab" and "a1" give false), as does one after a control character below ' '. After a digit,
	 * space or punctuation it may break ("1a" gives true). Any other character at position, such
	 * as ',' or one above 256, may break.
	 */
	public static boolean isBreakableChar( String text, int position )
	{
		if ( position < 1 )return false;
		
		char ch1 = text.charAt( position );
		char ch0 = text.charAt( position - 1 );
		
		if ( ch0 == '\t' || ch0 == ' ' )
		{
			return true;
		}
		
		if ( ch1 > 256 )
		{
			return true;
		}
		
		if ( ( ch1 >= 'a' && ch1 <= 'z' ) ||
				( ch1 >= 'A' && ch1 <= 'Z' ) )
		{
			if ( ( ch0 >= 'a' && ch0 <= 'z' ) ||
					( ch0 >= 'A' && ch0 <= 'Z' ) )
			{
				
			}
			else if(  ( ch0 >= '0' && ch0 <= '9' ) )
			{
				return true;
			}
			else if ( ch0 < '0' && ch0 >= ' ' )
			{
				return true;
			}
			else if ( ch0 > '9' && ch0 < 'A' )
			{
				return true;
			}
			else if ( ch0 > 'Z' && ch0 < 'a' )
			{
				return true;
			}
			else if ( ch0 > 'z'  )
			{
				return true;
			}
		}
		else if ( ( ch1 >= '0' && ch1 <= '9' ) )
		{
			if ( ( ch0 >= 'a' && ch0 <= 'z' ) ||
					( ch0 >= 'A' && ch0 <= 'Z' ) )
			{				
			}
			else if(  ( ch0 >= '0' && ch0 <= '9' ) )
			{				
				return true;
			}
			else if ( ch0 < '0' && ch0 >= ' ' )
			{
				return true;
			}
			else if ( ch0 > '9' && ch0 < 'A' )
			{
				return true;
			}
			else if ( ch0 > 'Z' && ch0 < 'a' )
			{
				return true;
			}
			else if ( ch0 > 'z'  )
			{
				return true;
			}
		}
		else 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * If testPosition is already at or past position, it is returned unchanged.
	 */
	public static int breakalbeString( String text, int testPosition, int position )
	{		
		// returns the first breakable index, or position if none is found
		for ( ; testPosition < position; testPosition++ )
		{
			if ( isBreakableChar( text, testPosition ) )
			{
				break;
			}
		}		
		return testPosition;
	}
	
	/**
	 * Each search resumes after the inserted text, so a newString that contains oldString is not
	 * rescanned: replace("aa", "a", "aa") gives "aaaa".
	 */
	public static String replace( String source, String oldString, String newString)
	{  
        //替换符串中的某些字符  
        int oldLen = oldString.length();  
        int newLen = newString.length();  
        int index = source.indexOf( oldString );  
          
        while( index >= 0 )  
        {  
	          source = source.substring( 0, index ) +  
	                  newString + source.substring( index + oldLen );  
	          index = source.indexOf( oldString, index + newLen );  
        }  
        
        return source;  
   }  
	
	
	public static String getFileNameWithoutPath( String url )
	{
		String name = "";
		
		int end = url.indexOf( ";" );
		int end1 = url.indexOf( "?"  );
		if( end1 >= 0 && ( end < 0 || end1 < end ) )end = end1;
		end1 = url.indexOf( "#"  );
		if( end1 >= 0 && ( end < 0 || end1 < end ) )end = end1;
		if( end < 0 )end = url.length( );
		
		int start = url.lastIndexOf( '/', end - 1 );
		if( start >= 0 && start < end )			
			name = url.substring( start + 1, end );
		
		return name;
	}
	
	/**
	 * Uses the same end point as getFileNameWithoutPath; "a/b.tar.gz?x" gives "gz", while "a.b/c"
	 * and "name" give "".
	 */
	public static String getFileExt( String url )
	{
		String ext = "";
		
		int end = url.indexOf( ";" );
		int end1 = url.indexOf( "?"  );
		if( end1 >= 0 && ( end < 0 || end1 < end ) )end = end1;
		end1 = url.indexOf( "#"  );
		if( end1 >= 0 && ( end < 0 || end1 < end ) )end = end1;
		if( end < 0 )end = url.length( );
		
		// Only a dot in the last path segment, before any query, starts the extension.
		int start = url.lastIndexOf( '.', end - 1 );
		if( start >= 0 && start > url.lastIndexOf( '/', end - 1 ) )			
			ext = url.substring( start + 1, end );
		
		return ext;
	}
	
	/**
	 * Reduces the URL to its cache key and keeps the low five bits of its hash, so the slot is
	 * always 0 to 31, even when hashCode is negative.
	 */
	public static int getCacheSlotNum( String url )
	{				
		String cacheName = url;
		int nextIndex = cacheName.indexOf( "#" );
		if( nextIndex > 0 )
		{
			cacheName = cacheName.substring( 0, nextIndex );
		}
		
		int lastIndex =  cacheName.indexOf( ";" );
		if ( lastIndex > 0 )
		{
			// Drops the ';' parameters together with the following '?', which joins the query onto
			// the path: "a;s=1?x=2" becomes "ax=2". Without a '?', everything from ';' on is cut.
			nextIndex = cacheName.indexOf( "?", lastIndex );
			if( nextIndex > 0 )
			{
				cacheName = cacheName.substring( 0, lastIndex ) + cacheName.substring( nextIndex + 1 );	
			}
			else
			{
				cacheName = cacheName.substring( 0, lastIndex );			
			}
		}
		
		// For .jml URLs the query is ignored, so the same page with different query strings falls
		// into the same slot.
		lastIndex =  cacheName.indexOf( ".jml" );
		if ( lastIndex > 0 )
		{			
			nextIndex = cacheName.indexOf( "?", lastIndex );
			if( nextIndex > 0 )
			{
				cacheName = cacheName.substring( 0, nextIndex );
			}
		}
		
		return cacheName.hashCode() & 0x1f;
	}

	public static String getURLCacheName( String url, String prefix)
	{
		String cacheName = replace( url, "/", "_" );
		cacheName = replace( cacheName, ":", "_" );
		cacheName = replace( cacheName, "\\", "_" );
		
		int nextIndex = cacheName.indexOf( "#" );
		if( nextIndex > 0 )
		{
			cacheName = cacheName.substring( 0, nextIndex );
		}
		
		int lastIndex =  cacheName.indexOf( ";" );
		if ( lastIndex > 0 )
		{
			nextIndex = cacheName.indexOf( "?", lastIndex );
			if( nextIndex >= 0 )
			{
				cacheName = cacheName.substring( 0, lastIndex ) + cacheName.substring( nextIndex + 1 );	
			}
			else
			{
				cacheName = cacheName.substring( 0, lastIndex );			
			}
		}
		
		lastIndex =  cacheName.indexOf( ".jml" );
		if ( lastIndex >= 0 )
		{			
			nextIndex = cacheName.indexOf( "?", lastIndex );
			if( nextIndex >= 0 )
			{
				cacheName = cacheName.substring( 0, nextIndex );
			}
		}
		
		// Dots are replaced only after the ".jml" search, which needs the dot still in place.
		cacheName = replace( cacheName, ".", "_" );
		cacheName = replace( cacheName, "?", "_" );
		
		// A null or empty prefix leaves the name without a leading '_'.
		if ( prefix != null && prefix.length() > 0 )
		{
			cacheName = prefix + "_" + cacheName;
		}
		
		return cacheName;
	}
	
	/**
	 * Maps 0 to 15 to a lowercase hex digit.
	 */
	private static char toHexChar(int i) {
		if (i < 10) {
			return (char) ('0' + i);
		} else {
			return (char) ('a' + i - 10);
		}
	}

	/**
	 * Percent-encodes each character that encodeUnescaped rejects, writing its UTF-8 bytes as
	 * lowercase hex: "é" becomes "%c3%a9". A surrogate pair is first joined into one code point; a
	 * lone low surrogate, or a high surrogate without a following low one, throws. When nothing
	 * needs escaping, s itself is returned.
	 */
	public static String encode(String s, boolean fullURI) throws Exception {
		byte[] utf8Buf = null;
		StringBuffer sb = null;

		for (int k = 0, L = s.length(); k != L; ++k) {
			int c = s.charAt(k);
			if (encodeUnescaped((char) c, fullURI)) {
				if (sb != null) {
					sb.append((char) c);
				}
			} else {
				// The buffer is created only at the first escaped character; it copies s and
				// truncates it to k, keeping the unescaped prefix already passed.
				if (sb == null) {
					sb = new StringBuffer(L + 3);
					sb.append(s);
					sb.setLength(k);
					// Six bytes is the longest sequence oneUcs4ToUtf8Char writes.
					utf8Buf = new byte[6];
				}
				if (0xDC00 <= c && c <= 0xDFFF) {
					throw new Exception("msg.bad.uri");
				}
				int V;
				if (c < 0xD800 || 0xDBFF < c) {
					V = c;
				} else {
					k++;
					if (k == L) {
						throw new Exception("msg.bad.uri");
					}
					char C = s.charAt(k);
					if (!('\uDC00' <= C && C <= '\uDFFF')) {
						throw new Exception("msg.bad.uri");
					}
					// Example: D83D followed by DE00 gives (0x3D << 10) + 0x200 + 0x10000 =
					// 0x1F600.
					V = ((c - 0xD800) << 10) + (C - 0xDC00) + 0x10000;
				}
				int Blen = oneUcs4ToUtf8Char(utf8Buf, V);
				for (int j = 0; j < Blen; ++j) {
					int d = 0xff & utf8Buf[j];
					sb.append('%');
					sb.append(toHexChar(d >>> 4));
					sb.append(toHexChar(d & 0xf));
				}
			}
		}
		return (sb == null) ? s : sb.toString();
	}

	/**
	 * Returns the hex digit's value in either case, or -1 for any other character.
	 */
	private static int unHex(char c) {
		if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		} else if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		} else if ('0' <= c && c <= '9') {
			return c - '0';
		} else {
			return -1;
		}
	}

	/**
	 * Combines two hex digits into one byte, high digit first: '4','1' gives 0x41; -1 if either
	 * character is not hex.
	 */
	private static int unHex(char c1, char c2) {
		int i1 = unHex(c1);
		int i2 = unHex(c2);
		if (i1 >= 0 && i2 >= 0) {
			return (i1 << 4) | i2;
		}
		return -1;
	}

	/**
	 * Each %XX run is read as a UTF-8 sequence and becomes one char or a surrogate pair, while
	 * other characters are copied. Truncated or malformed escapes throw, and overlong forms,
	 * U+FFFE and U+FFFF become U+FFFD.
	 */
	public static String decode(String s, boolean fullURI) throws Exception {
		char[] temp = null;
		int tempLength = 0;
		for (int i = 0, L = s.length(); i != L; ++i) {
			char c = s.charAt(i);
			if (c != '%') {
				if (temp != null) {
					temp[tempLength++] = c;
				}
				continue;
			}
			if (temp == null) {
				// The output buffer is sized to the input and made at the first '%'. It can't
				// overflow, since three input chars yield at most one char and a twelve-char
				// four-byte sequence yields two.
				temp = new char[L];
				s.getChars(0, i, temp, 0);
				tempLength = i;
			}
			int start = i;

			int minUcs4Char;
			int ucs4Char;
			int byteCount;
			// Needs the '%' plus two hex digits inside the string.
			if (i + 3 > L) {
				throw new Exception("msg.bad.uri");
			}
			int utf8Tail = unHex(s.charAt(i + 1), s.charAt(i + 2));
			if (utf8Tail < 0) {
				throw new Exception("msg.bad.uri");
			}
			i += 2;
			// The lead byte's high bits give the sequence length and the smallest code point that
			// length may encode, which catches overlong forms. A lead byte of the form 10xxxxxx is
			// a continuation byte and throws.
			if (0 == (utf8Tail & 0x80)) {
				ucs4Char = utf8Tail;
				minUcs4Char = 0;
				byteCount = 1;
			} else if (0x80 == (utf8Tail & 0xC0)) {
				throw new Exception("msg.bad.uri");
			} else if (0xC0 == (utf8Tail & 0xE0)) {
				ucs4Char = utf8Tail & 0x1F;
				minUcs4Char = 0x80;
				byteCount = 2;
			} else if (0xE0 == (utf8Tail & 0xF0)) {
				ucs4Char = utf8Tail & 0x0F;
				minUcs4Char = 0x800;
				byteCount = 3;
			} else if (0xF0 == (utf8Tail & 0xF8)) {
				ucs4Char = utf8Tail & 0x07;
				minUcs4Char = 0x10000;
				byteCount = 4;
			} else if (0xF8 == (utf8Tail & 0xFC)) {
				ucs4Char = utf8Tail & 0x03;
				minUcs4Char = 0x200000;
				byteCount = 5;
			} else if (0xFC == (utf8Tail & 0xFE)) {
				ucs4Char = utf8Tail & 0x01;
				minUcs4Char = 0x4000000;
				byteCount = 6;
			} else {
				throw new Exception("msg.bad.uri");
			}

			// i now points at the lead escape's second hex digit, and each of the remaining
			// byteCount - 1 escapes needs three chars.
			if (i + 3 * (byteCount - 1) >= L) {
				throw new Exception("msg.bad.uri");
			}
			for (int j = 1; j != byteCount; j++) {
				if (s.charAt(i + 1) != '%') {
					throw new Exception("msg.bad.uri");
				}

				utf8Tail = unHex(s.charAt(i + 2), s.charAt(i + 3));
				if (utf8Tail < 0 || 0x80 != (utf8Tail & 0xC0)) {
					throw new Exception("msg.bad.uri");
				}
				// Example: "%C3%A9" starts with 0xC3 & 0x1F = 3, then (3 << 6) | (0xA9 & 0x3F) =
				// 0xE9, which is 'é'.
				ucs4Char = (ucs4Char << 6) | (utf8Tail & 0x3F);
				i += 3;
			}

			// Example: "%C0%80" decodes to 0, below the two-byte minimum 0x80, so it becomes
			// U+FFFD.
			if (ucs4Char < minUcs4Char || ucs4Char == 0xFFFE
					|| ucs4Char == 0xFFFF) {
				ucs4Char = 0xFFFD;
			}

			// Code points above 0x10FFFF, which only five- or six-byte forms can reach, throw; the
			// rest are split into a high and a low surrogate.
			if (ucs4Char >= 0x10000) {
				ucs4Char -= 0x10000;
				if (ucs4Char > 0xfffff) {
					throw new Exception("msg.bad.uri");
				}
				char high = (char) ((ucs4Char >>> 10) + 0xD800);
				char low = (char) ((ucs4Char & 0x3ff) + 0xDC00);
				temp[tempLength++] = high;
				temp[tempLength++] = low;
			} else {
				char decoded = (char) ucs4Char;
				if (fullURI && URI_DECODE_RESERVED.indexOf(decoded) >= 0) {
					// reserved characters keep their escaped form
					for (int x = start; x != i + 1; x++) {
						temp[tempLength++] = s.charAt(x);
					}
				} else {
					temp[tempLength++] = decoded;
				}
			}
		}
		// When s has no '%', s itself is returned.
		return (temp != null) ? new String(temp, 0, tempLength) : s;
	}

	/**
	 * Shared by encode, where these stay literal with fullURI, and by decode, where they stay
	 * escaped with fullURI.
	 */
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";

	/**
	 * ASCII letters, digits and -_.!~*'() are always kept, and the reserved set is kept only when
	 * fullURI is set.
	 */
	private static boolean encodeUnescaped(char c, boolean fullURI) {
		if ('A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || '0' <= c && c <= '9') {
			return true;
		}
		if ("-_.!~*'()".indexOf(c) >= 0) {
			return true;
		}
		if (fullURI) {
			return URI_DECODE_RESERVED.indexOf(c) >= 0;
		}

		return false;
	}

	/**
	 * Writes the UTF-8 bytes of one code point and returns how many there are. Each 5 bits beyond
	 * the first 11 add a byte, trail bytes are filled from the end with six bits each, and the
	 * lead byte gets 0x100 - (1 << (8 - length)) plus what is left. Example 0xE9: length 2, trail
	 * 0xA9, lead 256 - 64 + 3 = 0xC3.
	 */
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char) {
		int utf8Length = 1;

		if ((ucs4Char & ~0x7F) == 0) {
			utf8Buffer[0] = (byte) ucs4Char;
		} else {
			int i;
			int a = ucs4Char >>> 11;
			utf8Length = 2;
			while (a != 0) {
				a >>>= 5;
				utf8Length++;
			}
			i = utf8Length;
			while (--i > 0) {
				utf8Buffer[i] = (byte) ((ucs4Char & 0x3F) | 0x80);
				ucs4Char >>>= 6;
			}
			utf8Buffer[0] = (byte) (0x100 - (1 << (8 - utf8Length)) + ucs4Char);
		}
		return utf8Length;
	}

	public static boolean isISOControl(char ch) {
		return (ch >= 0x00 && ch <= 0x1F) || (ch >= 0x7F && ch <= 0x9F);
	}

	/**
	 * Unlike Character.isJavaIdentifierPart, this accepts only ASCII letters, digits, '_' and '$'.
	 */
	public static boolean isJavaIdentifierPart(int cp) {
		return (cp >= 0x41 && cp <= 0x5A) || (cp >= 0x61 && cp <= 0x7A)
				|| (cp >= 0x30 && cp <= 0x39) || cp == 0x5F /* _ */
				|| cp == 0x24 /* $ */;
	}

	/**
	 * The same set as isJavaIdentifierPart, except that a digit can't start an identifier.
	 */
	public static boolean isJavaIdentifierStart(int cp) {
		return (cp >= 0x41 && cp <= 0x5A) || (cp >= 0x61 && cp <= 0x7A)
				|| cp == 0x5F /* _ */|| cp == 0x24 /* $ */;
	}

	/**
	 * Only ASCII letters count, unlike Character.isLetter.
	 */
	public static boolean isLetter(char ch) {
		return (ch >= 0x61 && ch <= 0x7A) || (ch >= 0x41 && ch <= 0x5A);
	}

	public static boolean isSpaceChar(char ch) {
		return ch == 32 // <SP>
		;
	}

	/**
	 * Besides the usual ASCII whitespace this counts the separators 0x1C to 0x1F, as
	 * Character.isWhitespace does, but no character above 0x7F.
	 */
	public static boolean isWhiteSpace(int cp) {
		return cp == 0x20 /* <SP> */|| cp == 0x9 /* <TAB> */
				|| cp == 0xD /* <CR> */|| cp == 0xA /* <LF> */|| cp == 0xB /* <VT> */
				|| cp == 0xC /* <FF> */|| cp == 0x1C /* <FS> */
				|| cp == 0x1D /* <GS> */|| cp == 0x1E /* <RS> */
				|| cp == 0x1F /* <US> */;
	}
}
