/*
 * Queues HTTP requests for worker threads and delivers their results on the thread that calls
 * Update. Sync requests go to one dedicated thread and async requests to a pool sized by
 * initThread, and every thread is handed the shared iNotifyList. Update calls each notified stub's
 * listener according to its status. Native callers use iCommListener, which forwards to the native
 * callbacks by the stub's iJNIPrivate handle, while the other request overload takes any Java
 * listener. Reset cancels pending work with cancel notifications, whereas freeThreads stops the
 * threads and empties every list without notifying.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub
{
	/**
	 * A handle of 0 means no native owner, so the event is dropped; each method returns 0 either
	 * way.
	 */
	private class JNICommHttpListener implements JNIHttpListener
	{
		@Override
		public int OnHttpOpen( JNIHttpStub oStub )
		{
			if ( oStub.iJNIPrivate != 0 )
				nativeHttpStubOpen( oStub.iJNIPrivate );
			return 0;
		}
		
		@Override
		public int OnHttpDone( JNIHttpStub oStub )
		{
			if ( oStub.iJNIPrivate != 0 )
				nativeHttpStubDone( oStub.iJNIPrivate );
			return 0;
		}

		@Override
		public int OnHttpError( JNIHttpStub oStub )
		{
			if ( oStub.iJNIPrivate != 0 )
				nativeHttpStubError( oStub.iJNIPrivate );
			return 0;
		}

		@Override
		public int OnHttpCancel( JNIHttpStub oStub )
		{
			if ( oStub.iJNIPrivate != 0 )
				nativeHttpStubCancel( oStub.iJNIPrivate );
			return 0;
		}

	}
	
	private JNIApp mMainApp = null;
	
	private Vector< JNIHttpStub > iSyncRequestList = new Vector< JNIHttpStub >( );
	private Vector< JNIHttpStub > iAsyncRequestList = new Vector< JNIHttpStub >( );
	private Vector< JNIHttpStub > iNotifyList = new Vector< JNIHttpStub >( );
	
	private Vector< JNIHttpThread > iAsyncThreads = new Vector< JNIHttpThread >( );
	private JNIHttpThread iSyncThread = null;
	
	private JNICommHttpListener iCommListener = new JNICommHttpListener( );
	
	private String sProxy = null;
	public Hashtable<String,String> htHostTable = new Hashtable<String,String>( );
	public int wmlCount = 0;
	public String sPathProxy = null;	
	
	public JNIHttpHub( JNIApp mainApp )
	{
		this.mMainApp = mainApp;

	}
	
	public void setProxy( String proxy )
	{
		this.sProxy = proxy;

	}
	
	/**
	 * An explicit proxy wins; otherwise enabled Wi-Fi with connection info means none, and failing
	 * that the system default proxy is used, with its port appended unless it is 80, e.g. port
	 * 8080 gives host:8080 and port 80 just host; a default port of 0 or less gives null.
	 */
	public String getProxy( )
	{
		String sCheckProxy = null;
		
		if( this.sProxy != null && this.sProxy.length( ) > 0 )
		{
			return this.sProxy;
		}
		else
		{
			WifiManager oWifiManager = ( WifiManager ) this.mMainApp.mMainActivity.getSystemService( Context.WIFI_SERVICE );
			if ( oWifiManager != null && oWifiManager.isWifiEnabled( ) && oWifiManager.getConnectionInfo( ) != null )
					sCheckProxy = null;			
			else if ( 0 < Proxy.getDefaultPort( ) )
			{
				sCheckProxy = Proxy.getDefaultHost( ); 
				if ( 80 != Proxy.getDefaultPort( ) )
					sCheckProxy += ":" + Proxy.getDefaultPort( );
			}
			else
				sCheckProxy = null;

			return sCheckProxy;
		}
	}

	
	/**
	 * All async threads get the same request and notify lists; with a count of 0 only the sync
	 * thread exists.
	 */
	public void initThread( int asyncThreadCount )
	{
		JNIHttpThread thread;
		for (int i=0; i<asyncThreadCount; ++i)
		{
			thread = new JNIHttpThread( this, this.iAsyncRequestList, this.iNotifyList );
			thread.Start( );
			this.iAsyncThreads.addElement( thread );
		}

		this.iSyncThread = new JNIHttpThread( this, this.iSyncRequestList, this.iNotifyList );
		this.iSyncThread.Start( );
	}
	
	/**
	 * Unlike Reset, queued stubs are discarded without OnHttpCancel, and the thread references are
	 * cleared so initThread can build a new set.
	 */
	public void freeThreads( )
	{
		int size = this.iAsyncThreads.size( );
		for (int i=0; i<size; ++i)
		{
			this.iAsyncThreads.elementAt( i ).Stop( );
		}
		
		if ( iSyncThread != null )
			this.iSyncThread.Stop( );
		this.iSyncThread = null;
		
		this.iSyncRequestList.removeAllElements( );
		this.iAsyncRequestList.removeAllElements( );
		this.iNotifyList.removeAllElements( );
		this.iAsyncThreads.removeAllElements( );		
	}
	
	/**
	 * requestTime becomes the stub's date, and the caller's listener gets events directly from
	 * Update or Reset.
	 */
	public JNIHttpStub request( String url, JNIHttpListener listener, long requestTime, boolean asyncFlag, int priority )
	{
		JNIHttpStub stub = new JNIHttpStub( );
		stub.setURL( url );	
		stub.setDate( requestTime );
		stub.setListener( listener );
		stub.setPriority( priority );
		
		if( asyncFlag )
		{					
			synchronized ( this.iAsyncRequestList )
			{
				this.iAsyncRequestList.addElement( stub );
			}
		}
		else
		{
			synchronized ( this.iSyncRequestList )
			{
				this.iSyncRequestList.addElement( stub );
			}
		}
		return stub;
	}
	
	
	/**
	 * Date is 0, the handle lets iCommListener route events to native, and any non-zero zASync
	 * selects the async queue.
	 */
	public Object request( String sUrlSpec, int iJNIPrivate, int zASync, int iPriority, int iTimeOut )
	{
		JNIHttpStub oStub = new JNIHttpStub( );
		oStub.setURL( sUrlSpec );	
		oStub.setDate( 0 );
		oStub.setListener( this.iCommListener );
		oStub.iJNIPrivate = iJNIPrivate;
		oStub.setPriority( iPriority );

		if ( zASync != 0 )
		{					
			synchronized ( this.iAsyncRequestList )
			{
				this.iAsyncRequestList.addElement( oStub );
			}
		}
		else
		{
			synchronized ( this.iSyncRequestList )
			{
				this.iSyncRequestList.addElement( oStub );
			}
		}
		return oStub;
	}


	/**
	 * Queued stubs get OnHttpCancel on the caller's thread while their list is locked, then each
	 * thread is told to cancel its current work.
	 */
	public void Reset( )
	{
		synchronized ( this.iSyncRequestList )
		{	
			JNIHttpStub oStub = null;
			for ( int i=0; i<this.iSyncRequestList.size( ); ++i )
			{
				oStub = this.iSyncRequestList.elementAt( i );
				if ( oStub.getListener( ) != null )
					oStub.getListener( ).OnHttpCancel( oStub );
			}
			this.iSyncRequestList.removeAllElements( );
		}
		
		synchronized ( this.iAsyncRequestList )
		{	
			JNIHttpStub oStub = null;
			for ( int i=0; i<this.iAsyncRequestList.size( ); ++i )
			{
				oStub = this.iAsyncRequestList.elementAt( i );
				if ( oStub.getListener( ) != null )
					oStub.getListener( ).OnHttpCancel( oStub );
			}
			this.iAsyncRequestList.removeAllElements( );
		}
		
		for (int i=0; i<iAsyncThreads.size( ); ++i)
		{
			this.iAsyncThreads.elementAt( i ).cancel( );
		}
		if ( this.iSyncThread != null )
			this.iSyncThread.cancel( );
	}

	public void Update( )
	{
		// Listener calls run on the caller's thread while iNotifyList is locked.
		synchronized ( this.iNotifyList )
		{
			int size = this.iNotifyList.size( );
			int i = 0;
			for ( ; i<size; ++i)
			{
				try
				{
					JNIHttpStub stub = this.iNotifyList.elementAt( i );
					if ( stub != null )
					{
						// Ready, done, error and user-cancelled map to open, done, error and cancel.
						// Any other status calls no listener but is still marked notified.
						int stubStatus = stub.getStatus( );
						switch( stubStatus )
						{
						case JNIHttpStub.JNIHTTP_READY:
							if ( stub.getListener( ) != null )
								stub.getListener( ).OnHttpOpen( stub );
							break;
						case JNIHttpStub.JGMSHTTP_DONE:
							if ( stub.getListener( ) != null )
								stub.getListener( ).OnHttpDone( stub );
							break;
						case JNIHttpStub.JGMSHTTP_ERROR:
							if ( stub.getListener( ) != null )
							{
								stub.getListener( ).OnHttpError( stub );
							}
							break;
						case JNIHttpStub.JGMSHTTP_USERCANCELED:
							if ( stub.getListener( ) != null )
							{
								stub.getListener( ).OnHttpCancel( stub );
							}
							break;
						}
						// Set only after the listener returns; if the listener throws, this is
						// skipped and the loop stops.
						stub.setNotified( 1 );
					}					
				}
				catch( Exception e )
				{
					break;
				}
			}
			
			if( i < size )
			{
				// drop only the stubs already notified; the failing one stays queued
				for (int j=0; j<i; ++j)
				{
					this.iNotifyList.removeElementAt( 0 );
				}
				return;
			}

			if ( size <= 0 )
				return;
		
			try
			{
				this.iNotifyList.removeAllElements( );
			}
			catch( Exception e )
			{
			}
		}
	}

	public native void nativeHttpStubOpen( int iStub );
	public native void nativeHttpStubDone( int iStub );
	public native void nativeHttpStubError( int iStub );
	public native void nativeHttpStubCancel( int iStub );
}
