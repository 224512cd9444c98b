/*
 * Keeps one TCP connection for a native object named by an int handle, and reports its events back
 * through the two native callbacks. connect resolves a "host" or "host:port" string and starts a
 * send thread, which opens the socket, reports state 1, starts the receive thread, then drains the
 * queue that send fills every 10 ms. The receive thread passes each chunk it reads to
 * nativeOnRecvData. A failure on either thread reports state -1 unless close has already set the
 * shared bClosed flag. The receive thread reads oSocket, which the send thread creates, so it is
 * only started after the connect succeeds.
 */
package com.zennobex.android.jgxcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class JNIDataChannel 
{
	/**
	 * Size of the batch buffer and of both socket buffers: 65536 bytes.
	 */
	private final int KBufferSize = 64*1024;
	/**
	 * Volatile because close sets it from another thread while both workers poll it; once set it
	 * also stops -1 reports.
	 */
	private volatile boolean bClosed = false;
	
	/**
	 * Handle passed back unchanged on every native callback.
	 */
	private int iCObject = 0;
	private Socket oSocket = null;
	private InetAddress oAddr = null;
	/**
	 * Port used when the address string has no colon.
	 */
	int iPort = 80;
	
	//background thread
	private Thread oSendThread = null;
	private Thread oRecvThread = null;
	
	//send queue
	private Vector<byte[]> vSendList = new Vector<byte[]>();
		
	public JNIDataChannel( int iCObj )
	{
		iCObject = iCObj;
	}
	
	//
	//send
	//
	private Runnable oSendFunc = new Runnable()
	{
		@Override
		public void run()
		{
			// Batch buffer reused on every pass; only the send thread touches it.
			final byte output[] = new byte[KBufferSize] ;
			
			try
			{
				oSocket = new Socket();
				// Two-minute read timeout; the receive loop catches the timeout and goes round
				// again, so it rechecks bClosed at least that often.
				oSocket.setSoTimeout( 2*60*1000 );
				oSocket.setTcpNoDelay( true );
				oSocket.setKeepAlive( true );
				oSocket.setSendBufferSize( KBufferSize );
				oSocket.setReceiveBufferSize( KBufferSize );
				// A timeout of 0 blocks until the connect succeeds or fails.
				oSocket.connect( new InetSocketAddress(oAddr,iPort), 0 );
				
				if ( !bClosed )
					nativeOnStateChange(iCObject,1);
				
				//start receive thread
				oRecvThread.start();
				
				OutputStream oOStream = oSocket.getOutputStream();
				
				while ( !bClosed )
				{
					if ( oSocket.isConnected() && !oSocket.isOutputShutdown() )
					{
						int iOutputLength = 0;
						synchronized ( vSendList )
						{
							while ( vSendList.size() > 0 )
							{
								byte[] buf = vSendList.firstElement();
								// Queued buffers are packed into one write of at most KBufferSize
								// bytes. A later buffer that would overflow the batch stays queued
								// for the next pass; a larger buffer is written alone.
								if ( 0 != iOutputLength && (iOutputLength+buf.length) > KBufferSize )
									break;
								
								vSendList.remove( 0 );
								if ( buf.length > KBufferSize )
								{
									oOStream.write( buf, 0, buf.length );
									break;
								}
								System.arraycopy( buf, 0, output, iOutputLength, buf.length );
								iOutputLength += buf.length;
							}
						}
						// Example: with 40000 and 30000 bytes queued, the first is copied,
						// 40000+30000 exceeds 65536 so the second waits, and 40000 bytes are
						// written and flushed.
						if ( iOutputLength > 0 )
						{
							oOStream.write( output, 0, iOutputLength );
							oOStream.flush();	
						}
					}
					
					try
					{
						// Queued data can wait about 10 ms before it is written.
						Thread.sleep( 10 );
					}
					catch ( Exception e )
					{
					}				
				}
			}
			catch ( Exception e )
			{
				// Any exception during setup, connect or a write ends the send thread.
				if ( !bClosed )
					nativeOnStateChange(iCObject,-1);
			}
		}
	};
	
	//
	//recv
	//
	private Runnable oRecvFunc = new Runnable()
	{
		public void run()
		{
			try 
			{
				// The same array is passed to nativeOnRecvData on each read, together with the
				// count of valid bytes.
				byte[] buf	= new byte[KBufferSize];
				
				InputStream oIStream = null;
				boolean bStreamOK = false;	
				
				try 
				{
					oIStream = oSocket.getInputStream();
					bStreamOK = true;
				} 
				catch (IOException e)
				{
					
				}

				while ( true )
				{
					if ( bStreamOK )
					{
						if ( bClosed )
							break;
						if ( oSocket.isConnected() && !oSocket.isInputShutdown() )
						{				
							try 
							{
								// Blocks until data arrives, the stream ends (-1) or the read
								// timeout fires.
								int length = oIStream.read( buf );
								if ( length > 0 )
								{
									nativeOnRecvData(iCObject,buf,length);
								}
								else if ( length < 0 )
									throw new IOException( "closed by peer" );
							}
							catch ( SocketTimeoutException e )
							{
							}
							catch ( IOException e ) 
							{
								// The end of the stream or a read error ends the channel, reported once.
								if ( !bClosed )
									nativeOnStateChange(iCObject,-1);
								break;
							}										
						}
							
						try 
						{
							Thread.sleep(10);
						} 
						catch (Exception e)
						{
							// After an interrupt, the next pass skips its read once.
							bStreamOK = false;
						}										
					}
					else
					{
						//skip one pass after a failure, then try again
						bStreamOK = true;
					}
				}
			}
			catch ( Exception e )
			{
				if ( !bClosed )
					nativeOnStateChange(iCObject,-1);
			}
		}
	};
	
	/**
	 * "host:8080" splits at the first colon into host and port 8080; "host" alone keeps the
	 * current iPort. A port that is not a number throws and is reported as -1.
	 */
	public void connect( String sURL )
	{
		int iNdx = sURL.indexOf(':');
		
		try
		{
			if ( -1 != iNdx )
			{
				oAddr = InetAddress.getByName( sURL.substring(0,iNdx) );
				iPort = Integer.parseInt( sURL.substring(++iNdx) );
			}
			else
			{
				oAddr = InetAddress.getByName( sURL );
			}

			oSendThread = new Thread( oSendFunc );
			oRecvThread = new Thread( oRecvFunc );	
				
			// Only the send thread starts here; it starts the receive thread after connecting. A
			// lookup or port parse failure starts no thread and reports -1.
			oSendThread.start();
		}
		catch ( Exception e )
		{
			nativeOnStateChange(iCObject,-1);
		}
	}
	
	public void close()
	{
		// The flag is set before the socket closes, so the exceptions this close causes in a
		// blocked read or write are not reported as -1.
		bClosed = true;
		oSendThread = null;
		oRecvThread = null;
		
		try
		{
			oSocket.close();
		}
		catch ( Exception e )
		{
		}
		
		oSocket = null;
	}
	
	/**
	 * The array itself is queued, not a copy, and the send thread reads it later.
	 */
	public void send(byte[] data)
	{
		synchronized ( vSendList )
		{
			vSendList.addElement( data );	
		}
	}	
	
	/**
	 * In this class iState is 1 after a connect and -1 on failure.
	 */
	private native void nativeOnStateChange(int iObject, int iState);
	private native void nativeOnRecvData(int iObject, byte[] data, int iLength);
}
