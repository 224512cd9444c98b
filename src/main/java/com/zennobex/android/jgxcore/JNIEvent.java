/*
 * Collects key, touch and accelerometer input from Android callbacks and replays it on whatever
 * thread calls DispatchEvent. Key and touch handlers turn events into KeyStub records, which are
 * appended under one lock to a singly linked queue using nodes reused from a free list.
 * DispatchEvent delivers the queued records in order to mMainApp.onKeyEvent or onPenEvent, then
 * empties the queue and returns its nodes to the free list. Once startAcc registers the listener,
 * each accelerometer reading overwrites three fields and raises a flag, so only the latest reading
 * reaches onAccEvent. A pointer move is merged into the last queued record when that record is a
 * move of the same pointer.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener
{
	private JNIApp mMainApp = null;
	private SensorManager mSensorMgr  = null;
	private Sensor oSensor = null;
	private float mAccX = 0.0f;
	private float mAccY = 0.0f;
	private float mAccZ = 0.0f;
	/**
	 * Set by onSensorChanged and cleared by DispatchEvent, so at most one reading is pending.
	 */
	private boolean bRecvAccEvent = false;	

	public JNIEvent( JNIApp mainApp )
	{
		mMainApp = mainApp;
		mSensorMgr = (SensorManager)mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);		
		oSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
	}
	
	public void startAcc()
	{
		// Readings then arrive in onSensorChanged at the SENSOR_DELAY_GAME rate until stopAcc.
		mSensorMgr.registerListener( this, oSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void stopAcc()
	{
		mSensorMgr.unregisterListener( this );
	}	
	
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Returns false, leaving the key unhandled, when mMainApp.mGLView is null or
		// mMainApp.mDialog.mShowDialog is true.
		if ( null == mMainApp.mGLView || mMainApp.mDialog.mShowDialog )
			return false;		
		
		int iKey = 0;
		
		// D-pad keys, space, back and menu map to KeyStub codes, with center and space both giving
		// K_SELECT; any other key returns false and is not queued.
		switch(keyCode)
		{
		 case KeyEvent.KEYCODE_DPAD_UP:
			 iKey =KeyStub.K_UP;
			 break;
		 case KeyEvent.KEYCODE_DPAD_DOWN:
			 iKey =KeyStub.K_DOWN;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_LEFT:
			 iKey =KeyStub.K_LEFT;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_RIGHT:
			 iKey =KeyStub.K_RIGHT;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_CENTER:
			 iKey =KeyStub.K_SELECT;	
			 break;
		 case KeyEvent.KEYCODE_SPACE:
			 iKey =KeyStub.K_SELECT;	
			 break;			 					
		 case KeyEvent.KEYCODE_BACK:
			 iKey =KeyStub.K_BACK;	
			 break;
		 case KeyEvent.KEYCODE_MENU:
			 iKey =KeyStub.K_MENU;	
			 break;			 
		 default:
			 return false;			 
		}		
		
		AddKeyEvent( KeyStub.KEYDOWN, iKey );
	
		return true;
	}
	
	/**
	 * Same filter and key mapping as onKeyDown, queued as KEYUP.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		if ( null == mMainApp.mGLView || mMainApp.mDialog.mShowDialog )
			return false;
		
		int iKey = 0;
		
		switch(keyCode)
		{
		 case KeyEvent.KEYCODE_DPAD_UP:
			 iKey =KeyStub.K_UP;
			 break;
		 case KeyEvent.KEYCODE_DPAD_DOWN:
			 iKey =KeyStub.K_DOWN;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_LEFT:
			 iKey =KeyStub.K_LEFT;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_RIGHT:
			 iKey =KeyStub.K_RIGHT;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_CENTER:
			 iKey =KeyStub.K_SELECT;	
			 break;
		 case KeyEvent.KEYCODE_SPACE:
			 iKey =KeyStub.K_SELECT;	
			 break;			 			 	
		 case KeyEvent.KEYCODE_BACK:
			 iKey =KeyStub.K_BACK;	
			 break;
		 case KeyEvent.KEYCODE_MENU:
			 iKey =KeyStub.K_MENU;	
			 break;				 
		 default:
			 return false;			 
		}	
		
		AddKeyEvent( KeyStub.KEYUP, iKey );
		
		return true;
	}

	/**
	 * Same filter and key mapping as onKeyDown, queued as KEYREPEAT.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent msg)
	{
		if ( null == mMainApp.mGLView || mMainApp.mDialog.mShowDialog )
			return false;
		
		int iKey = 0;
		
		switch(keyCode)
		{
		 case KeyEvent.KEYCODE_DPAD_UP:
			 iKey =KeyStub.K_UP;
			 break;
		 case KeyEvent.KEYCODE_DPAD_DOWN:
			 iKey =KeyStub.K_DOWN;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_LEFT:
			 iKey =KeyStub.K_LEFT;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_RIGHT:
			 iKey =KeyStub.K_RIGHT;	
			 break;
		 case KeyEvent.KEYCODE_DPAD_CENTER:
			 iKey =KeyStub.K_SELECT;	
			 break;
		 case KeyEvent.KEYCODE_SPACE:
			 iKey =KeyStub.K_SELECT;	
			 break;			 			 	
		 case KeyEvent.KEYCODE_BACK:
			 iKey =KeyStub.K_BACK;	
			 break;
		 case KeyEvent.KEYCODE_MENU:
			 iKey =KeyStub.K_MENU;	
			 break;				 
		 default:
			 return false;			 
		}
		
		AddKeyEvent( KeyStub.KEYREPEAT, iKey );
		
		return true;
	}	
	
	public boolean onTouchEvent( MotionEvent oEvent ) 
	{
		
		// One move record per pointer; with two pointers the queued ids alternate, so merging only
		// collapses the moves of a single pointer.
		if (MotionEvent.ACTION_MOVE == oEvent.getAction())
		{
			int iCount = oEvent.getPointerCount();
			for ( int i = 0; i < iCount; ++i )
			{
				AddPenEvent( oEvent.getPointerId(i),KeyStub.PENMOVE,
						   	  (int)oEvent.getX(i), 
						   	  (int)oEvent.getY(i), 
						   	  (int)oEvent.getSize(i) );				
			}
	
			return true;
		}				
		
		// Only down and up actions for pointer indexes 0 to 2 are queued; other actions are
		// dropped but still return true.
		switch(oEvent.getAction())
		{
		 case MotionEvent.ACTION_DOWN:
		 case MotionEvent.ACTION_POINTER_1_DOWN:
			 // getX() without an index reads pointer index 0.
			 AddPenEvent( oEvent.getPointerId(0),KeyStub.PENDOWN, 
					 	  (int)oEvent.getX(), 
					 	  (int)oEvent.getY(), 
					 	  (int)oEvent.getSize() );
			 break;
		 case MotionEvent.ACTION_UP:	 
		 case MotionEvent.ACTION_POINTER_1_UP:
			 AddPenEvent( oEvent.getPointerId(0),KeyStub.PENUP, 
					 	  (int)oEvent.getX(), 
					 	  (int)oEvent.getY(), 
					 	  (int)oEvent.getSize() );		 	 
			 break;
		 case MotionEvent.ACTION_POINTER_2_DOWN:
			 AddPenEvent( oEvent.getPointerId(1),KeyStub.PENDOWN, 
					 	  (int)oEvent.getX(1), 
					 	  (int)oEvent.getY(1), 
					 	  (int)oEvent.getSize(1) );
			 break;
		 case MotionEvent.ACTION_POINTER_2_UP:
			 AddPenEvent( oEvent.getPointerId(1),KeyStub.PENUP, 
					 	  (int)oEvent.getX(1), 
					 	  (int)oEvent.getY(1), 
					 	  (int)oEvent.getSize(1) );			 	 
			 break;
		 case MotionEvent.ACTION_POINTER_3_DOWN:
			 AddPenEvent( oEvent.getPointerId(2),KeyStub.PENDOWN, 
					 	  (int)oEvent.getX(2), 
					 	  (int)oEvent.getY(2), 
					 	  (int)oEvent.getSize(2) );
			 break;
		 case MotionEvent.ACTION_POINTER_3_UP:
			 AddPenEvent( oEvent.getPointerId(2),KeyStub.PENUP, 
					 	  (int)oEvent.getX(2), 
					 	  (int)oEvent.getY(2), 
					 	  (int)oEvent.getSize(2) );			 	 
			 break;		
		}
		return true;
	}	
	
	/**
	 * \brief
	 *  This structure is used to dispatch events to thread foreground
	 */
	public class KeyStub
	{
		/**
		 * Key records use iKey; pen records use id, x, y and size; oNext links either the queue or
		 * the free list.
		 */
		public int iKey = 0;
		public int iEvent = -1;
		public int id = 0;
		public int x  = 0;
		public int y  = 0;
		public int size = 0;
		public KeyStub oNext = null;
		
		//iKey can be one of the following
		public static final int K_UP   = -1;
		public static final int K_DOWN = -2;
		public static final int K_LEFT = -3;
		public static final int K_RIGHT= -4;
		public static final int K_SELECT=-5;
		public static final int K_BACK = -7;
		public static final int K_MENU = -8;
		
		//iEvent can be one of the following
		public static final int KEYDOWN   = 0;
		public static final int KEYUP     = 1;
		public static final int KEYREPEAT = 2;
		public static final int PENDOWN   = 16;
		public static final int PENUP     = 17;
		public static final int PENMOVE   = 18;	
	}
	//event list
	private KeyStub oKeyStubFirst = null;
	private KeyStub oKeyStubLast  = null;
	private KeyStub oKeyStubFree  = null;
	private final Object oKeyStubLock = new Object();
	
	private void AddKeyEvent( int iEvent, int iKey )
	{	
		synchronized ( oKeyStubLock )
		{
			// A node is created only when the free list is empty, and it is then reused after each
			// dispatch.
			if ( null == oKeyStubFree )
				oKeyStubFree = new KeyStub();
			
			KeyStub oCurrent = oKeyStubFree;
			oKeyStubFree = oKeyStubFree.oNext;
			oCurrent.iEvent = iEvent;
			oCurrent.iKey = iKey;
			oCurrent.oNext = null;
			
			if ( null != oKeyStubLast )
				oKeyStubLast.oNext = oCurrent;
			oKeyStubLast = oCurrent;
					
			if ( null == oKeyStubFirst )
				oKeyStubFirst = oKeyStubLast;
		}
	}
	
	/**
	 * \brief
	 *  iEvent can be - 
	 *   KeyStub.PENDOWN    - pen down    event
	 *   KeyStub.PENUP      - pen up      event
	 *   KeyStub.PENMOVE    - pen move    event
	 */
	private void AddPenEvent( int id, int iEvent, int x, int y, int size )
	{
		// Example: two moves of pointer 0 before a dispatch leave one record holding the second
		// position.
		if ( KeyStub.PENMOVE == iEvent )
		{
			//merge last move event
			synchronized ( oKeyStubLock )
			{
				if ( null != oKeyStubLast 
					 && KeyStub.PENMOVE == oKeyStubLast.iEvent
					 && oKeyStubLast.id == id )
				{
					KeyStub oLast = oKeyStubLast;

					oLast.x = x;
					oLast.y = y;
					oLast.size = size;
					
					return;
				}
			}
		}
		
		synchronized ( oKeyStubLock )
		{
			if ( null == oKeyStubFree )
				oKeyStubFree = new KeyStub();
			
			KeyStub oCurrent = oKeyStubFree;
			oKeyStubFree = oKeyStubFree.oNext;
			
			oCurrent.iEvent = iEvent;
			oCurrent.id	 = id;
			oCurrent.x = x;
			oCurrent.y = y;
			oCurrent.size = size;
			oCurrent.oNext = null;
			
			if ( null != oKeyStubLast )
				oKeyStubLast.oNext = oCurrent;
			oKeyStubLast = oCurrent;
					
			if ( null == oKeyStubFirst )
				oKeyStubFirst = oKeyStubLast;
		}
	}	
	
	public void DispatchEvent()
	{
		//accel event
		if ( bRecvAccEvent )
		{
			bRecvAccEvent = false;
			// Each axis is divided by 10 and Z is negated: a reading of (0, 0, 9.8) is passed as
			// (0, 0, -0.98).
			mMainApp.onAccEvent( mAccX/10.0,mAccY/10.0,-mAccZ/10.0 );
		}		
		
		synchronized ( oKeyStubLock )
		{
			//handle key stub
			for ( KeyStub oCurView = oKeyStubFirst; 
				  null != oCurView; 
				  oCurView = oCurView.oNext )
			{
				switch ( oCurView.iEvent )
				{
				 case KeyStub.KEYDOWN:
				 case KeyStub.KEYUP:
				 case KeyStub.KEYREPEAT:
					 mMainApp.onKeyEvent( oCurView.iEvent, oCurView.iKey );
					 break;
				 case KeyStub.PENMOVE:
				 case KeyStub.PENDOWN:
				 case KeyStub.PENUP:	 
					 mMainApp.onPenEvent( oCurView.id, oCurView.iEvent, oCurView.x, oCurView.y, oCurView.size );
					 break;
				}
			}
			//free key stub
			if ( null != oKeyStubFree )
				oKeyStubFree.oNext = oKeyStubFirst;
			else
				oKeyStubFree = oKeyStubFirst;
			oKeyStubFirst = null;
			oKeyStubLast = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
        // Indexes 0 to 2 of an accelerometer event are the X, Y and Z axes.
        mAccX = event.values[0];
        mAccY = event.values[1];
        mAccZ = event.values[2];
        bRecvAccEvent = true;		
	}	
}
