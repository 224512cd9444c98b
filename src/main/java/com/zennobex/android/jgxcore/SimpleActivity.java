/*
 * Full-screen Android activity with no title bar that hands its work to a JNIApp instance, which
 * the constructor creates and onCreate passes the activity to. Lifecycle, activity-result, focus,
 * dialog and key events are forwarded to that instance, so the activity itself keeps no other
 * state.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

public class SimpleActivity extends Activity {
	public JNIApp	mMainApp;
	
	static {
		// Loads the native library "jgxcore" once, when the class is initialized, before any
		// constructor runs.
		System.loadLibrary("jgxcore");
	}
	
	public SimpleActivity () {
		mMainApp = new JNIApp ();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before content is added, so this step comes before
		// mMainApp.onCreate receives the activity.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );					
		
		mMainApp.onCreate( this );
	}
	
	public void onActivityResult (int requestCode, int resultCode, Intent data){
    	super.onActivityResult( requestCode, resultCode, data );
    	mMainApp.onActivityResult( requestCode, resultCode, data );   	
    }
	
	protected void onResume()
	{	
		// mMainApp resumes before the framework's onResume, and in onPause and onDestroy it is
		// paused or destroyed before the framework's own call.
		mMainApp.onResume(  );
		super.onResume();
	}	
	
	protected void onPause ()
	{
		mMainApp.onPause (  );
		super.onPause();
	}

	public void onWindowFocusChanged (boolean hasFocus) {
    	super.onWindowFocusChanged( hasFocus );
    	mMainApp.onWindowFocusChanged( hasFocus );
    }
	
	protected void onDestroy() 
	{    	
    	mMainApp.onDestroy(  );
        super.onDestroy();        
    }
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog( id, dialog );
		mMainApp.onPrepareDialog( id, dialog );		
	}
	
	@Override    
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	/**
	 * Key events go to mMainApp alone; super is never called, so any default key handling happens
	 * only if mMainApp does it.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		return mMainApp.onKeyDown( keyCode, event );
	}

	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		return mMainApp.onKeyUp( keyCode, event );
	}

	public boolean onKeyLongPress( int keyCode, KeyEvent event )
	{
		return mMainApp.onKeyLongPress( keyCode, event );
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		// The dialog for each id is built by mMainApp, and onPrepareDialog above hands it back to
		// mMainApp before each display.
		return mMainApp.onCreateDialog( id );		
	}
}
