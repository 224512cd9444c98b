package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushNotification {
	
	/**
	 * Relative to getFilesDir(); save writes it in full and load reads it.
	 */
	private final String kFileName = "localpushnotification.dat";
	
	private AlarmManager mAlarmManager = null;
	private Activity mMainActivity = null;

	class Notification {
		/**
		 * Seconds from scheduling to firing. It is not stored in the file, so entries restored by
		 * load have 0.
		 */
		public int mInterval;
		public String mTodoKey;
		public String mMessage;
		public String mDesc;
		public String mUserData;
		
		Notification(){
			mInterval = 0;
			mTodoKey = "";
			mMessage = "";
			mDesc = "";
			mUserData = "";
		}
	};
	
    Hashtable<String,Notification> mNotifications = new Hashtable<String,Notification>();
    
    public LocalPushNotification( Activity mainActivity ){
    	mMainActivity = mainActivity;
    	
    	mAlarmManager = (AlarmManager)mMainActivity.getSystemService(Context.ALARM_SERVICE);

    	load();
    }
    
    public void free(){
    	save();
    }

    
    /**
     * A field of -1 keeps the current time's value. The values go to the deprecated Date setters,
     * so year counts from 1900 and month from 0. The delay is in whole seconds, truncated: a
     * target 90.7 s ahead gives 90, and a past target gives a negative number that the other
     * overload raises to 0.
     */
    public void scheduleLocal(int year,int month,int day,int hour,int minute,int second,String todoKey,String message,String desc,String userData){
        Date mDate = new Date();
        if ( -1 != year )
            mDate.setYear(year);

        if ( -1 != month )
            mDate.setMonth(month);

        if ( -1 != day )
            mDate.setDate(day);

        if ( -1 != hour )
            mDate.setHours(hour);

        if ( -1 != minute )
            mDate.setMinutes(minute);

        if ( -1 != second )
            mDate.setSeconds(second);

        long mCurrentTime = System.currentTimeMillis();		
        long mTargetTime = mDate.getTime();

        int mInterval = (int)((mTargetTime-mCurrentTime)/1000);

        scheduleLocal(mInterval, todoKey, message, desc, userData);
    }

    public void scheduleLocal(int interval,String todoKey,String message,String desc,String userData){
            // Cancelling first removes any earlier alarm and entry with the same key.
            cancelLocal(todoKey);

            interval = Math.max(0, interval);

            Notification mNotification = new Notification();
            mNotification.mInterval = interval;
            mNotification.mTodoKey = todoKey;			

            mNotification.mMessage = message;
            mNotification.mDesc = desc;
            mNotification.mUserData = userData;	
                    
            try
            {
                Bundle mBundle = new Bundle();
                mBundle.putString("todokey", mNotification.mTodoKey);
                mBundle.putString("message", mNotification.mMessage);
                mBundle.putString("desc", mNotification.mDesc);
                mBundle.putString("userdata", mNotification.mUserData);
                
                mBundle.putString("entry", mMainActivity.getClass().getName());
                mBundle.putString("package", mMainActivity.getPackageName());

                Intent mIntent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
                mIntent.putExtras(mBundle);
                // The category makes the intent differ per key; extras do not count when pending
                // intents are matched.
                mIntent.addCategory(mNotification.mTodoKey);
                PendingIntent mPendingIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The cast to long comes before the multiply: 3,000,000 s times 1000 would exceed
                // the int range.
                long mTriggerAtTime = System.currentTimeMillis() + ((long)mNotification.mInterval*1000);

                mAlarmManager.set(AlarmManager.RTC_WAKEUP, mTriggerAtTime, mPendingIntent);

                // The entry is recorded and saved only after the alarm is set; an exception skips
                // both.
                mNotifications.put(mNotification.mTodoKey, mNotification);

                save();
            }
            catch(Exception e)
            {
            }
    }

    public void cancelLocal(String todoKey){
            Notification mNotification = mNotifications.get(todoKey);
            if ( mNotification != null )
            {
                cancelNotification(todoKey);

                mNotifications.remove(todoKey);

                save();
            }
    }

    public void cancelAllLocal(){		
            // Every stored alarm is cancelled before the table is emptied and the empty table is
            // saved.
            Enumeration<Notification> mNotificationsList = mNotifications.elements();
            if ( mNotificationsList != null )
            {
                while(mNotificationsList.hasMoreElements())
                {
                    Notification mNotification = mNotificationsList.nextElement();

                    cancelNotification(mNotification.mTodoKey);
                }
            }
            mNotifications.clear();
            save();
    }	

    
        
    /**
     * Builds an intent equal to the scheduled one in component, category and request code, which
     * lets AlarmManager.cancel match the alarm.
     */
    private void cancelNotification(String todoKey){
            try
            {

                Intent mIntent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
                mIntent.addCategory(todoKey);
                PendingIntent mPendingIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mAlarmManager.cancel(mPendingIntent);
            }
            catch(Exception e)
            {
            }
    }

    
    private void load(){
    	try {
    		// File layout: an int count, then for each entry its key, message, desc and user data
    		// as modified UTF-8 strings. A missing or truncated file ends loading quietly and
    		// keeps the entries read so far.
    		DataInputStream in = new DataInputStream( new FileInputStream( new File(mMainActivity.getFilesDir(),kFileName) ));
    		
    		int count = in.readInt();
    		for ( int i=0; i<count; ++i ){
    			Notification notification = new Notification();
    			notification.mTodoKey = in.readUTF();
    			notification.mMessage = in.readUTF();
    			notification.mDesc = in.readUTF();
    			notification.mUserData = in.readUTF();

    			mNotifications.put( notification.mTodoKey, notification );
    		}
    		
    		in.close();
    		
    	} catch ( Exception e ){
    	}
    }
    
    private void save(){
    	try {
    		// Overwrites the whole file in the order load reads it.
    		DataOutputStream out = new DataOutputStream( new FileOutputStream( new File(mMainActivity.getFilesDir(), kFileName) ));
    		out.writeInt( mNotifications.size() );
    		
    		Notification notification;
    		Enumeration<Notification> mNotifications = this.mNotifications.elements();
    		if ( mNotifications != null ) {
                while ( mNotifications.hasMoreElements() )
                {
                	notification = mNotifications.nextElement();
                	out.writeUTF(notification.mTodoKey);
                	out.writeUTF(notification.mMessage);
                	out.writeUTF(notification.mDesc);
                	out.writeUTF(notification.mUserData);
                }
    		}
    		out.flush();
    		out.close();
    		
    	} catch ( Exception e ){
    	}
    }
}
