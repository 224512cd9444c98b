/*
 * Turns blocking requests from a worker thread into Android dialogs, a camera or gallery pick, a
 * web dialog and an inline text bar, all driven on the thread that owns mDialogHandler. alert,
 * prompt, getText, getPassword and login store their inputs in shared fields, post a message, then
 * wait on mLocker. The posted message makes the activity show a managed dialog, whose buttons
 * write mReturnCode and the entered text back before notifying. onPause and onResume release any
 * waiter with a cancel result. Image results come back through onActivityResult, are downscaled,
 * saved as JPEG in the temp directory and passed to onOpenOrTakeDone.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bridges blocking calls from a worker thread to dialogs that must be built and shown on the UI
 * thread. Each blocking call posts a message to mDialogHandler and then waits on mLocker until a
 * button, a cancel, the alert's dismissal, onPause or onResume calls notify.
 */
public class JNIDialog
{
	/**
	 * DIALOG_FIRST and DIALOG_LAST bound the ids that onPause and onResume treat as dismissable
	 * managed dialogs, 1 to 7 inclusive.
	 */
	private final int DIALOG_FIRST = 1;

	private final int DIALOG_ALERT = 1;
	private final int DIALOG_PROMPT = 2;
	private final int DIALOG_TEXT = 3;
	private final int DIALOG_PASSWORD = 4;
	private final int DIALOG_OPENFILE = 5;
	private final int DIALOG_CAMERA = 6;
	private final int DIALOG_LOGIN = 7;

	private final int DIALOG_LAST = 7;
	
	/**
	 * At 100 this id lies outside the 1..7 range, so a pause or resume never dismisses a web
	 * dialog or releases anything for it.
	 */
	private final int DIALOG_WEBDIALOG = 100;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int ACTION_OPENFILE = 1;
	private final int ACTION_TAKEPHOTO = 2;

	private JNIApp mMainApp = null;

	/**
	 * Id of the last message mDialogHandler handled, including 5, 6 and 100. onPause and onResume
	 * use it to pick the dialog to dismiss, and reset it to 0 afterwards.
	 */
	private int mDialogID = 0;
	public Object mLocker = new Object();
	/**
	 * True from just before a blocking call posts its message until its wait returns, or until
	 * onPause, onResume or dismissProgressDialog clears it.
	 */
	public Boolean mShowDialog = false;
	/**
	 * 1 means OK was pressed; 0 covers Cancel, the back key and a release by pause or resume.
	 */
	private int mReturnCode = 0;
	/**
	 * mTitle and mText carry the request to the UI thread; for the text and password dialogs mText
	 * also carries the typed value back.
	 */
	private String mTitle = null;
	private String mText = null;
	/**
	 * -1 selects a spinner; any other value is the horizontal bar's maximum.
	 */
	private int mMaxValue = 0;
	
	private String mUIDText = "";
	private String mPWDText = "";
	/**
	 * Prefilled user id and password for the login dialog, replaced by the typed values when OK is
	 * pressed.
	 */
	private String mUID = "";
	private String mPWD = "";
	
	/**
	 * Output file handed to the camera app; set when the capture starts and cleared once its
	 * result is handled.
	 */
	private File mTakenPhoto = null;

	/**
	 * Each layout below is built once and reused as the view of its dialog; onPrepareDialog
	 * refreshes the texts before each showing.
	 */
	private LinearLayout mAlertLayout = null;
	private TextView mAlertText = null;

	private LinearLayout mPromptLayout = null;
	private TextView mPromptText = null;

	private LinearLayout mTextLayout = null;
	private TextView mTextTitle = null;
	private EditText mTextEdit = null;

	private LinearLayout mPasswordLayout = null;
	private TextView mPasswordTitle = null;
	private EditText mPasswordEdit = null;

	private LinearLayout mLoginLayout = null;
	private TextView mLoginTitle = null;
	private EditText mLoginUIDEdit = null;
	private EditText mLoginPWDEdit = null;
	
	/**
	 * At most one progress dialog is tracked; showProgressDialog dismisses the old one first.
	 */
	private ProgressDialog mProgress = null;
	
	/**
	 * An input bar added to the game frame rather than a dialog, shown and hidden through
	 * mLineInputHandler without blocking anyone.
	 */
	private LinearLayout mLineInputLayout = null;
	private EditText mLineInputEditText = null;
	private Button mLineInputButton1 = null;
	private Button mLineInputButton2 = null;
	/**
	 * Stored by startLineInput and applied only when mLineInputHandler shows the bar.
	 */
	private String mLineInputText = "";
	private String mLineInputButton1Text = "";
	private String mLineInputButton2Text = "";
	
	/**
	 * Builds every reusable view up front and adds the input bar to mMainApp.mGameFrame, so
	 * mMainActivity and mGameFrame must already exist when this runs.
	 */
	public JNIDialog(JNIApp mainApp)
	{
		mMainApp = mainApp;
		
		mAlertLayout = new LinearLayout(mMainApp.mMainActivity);
		mAlertLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mAlertLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mAlertText = new TextView(mMainApp.mMainActivity);
		mAlertText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mAlertLayout.addView(mAlertText);

		mPromptLayout = new LinearLayout(mMainApp.mMainActivity);
		mPromptLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPromptLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mPromptText = new TextView(mMainApp.mMainActivity);
		mPromptText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPromptLayout.addView(mPromptText);

		mTextLayout = new LinearLayout(mMainApp.mMainActivity);
		mTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mTextLayout.setOrientation(LinearLayout.VERTICAL);
		mTextLayout.setPadding(20, 0, 20, 0);
		mTextTitle = new TextView(mMainApp.mMainActivity);
		mTextTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Enlarges the title to 1.2 times the default size, so a 20 px default becomes 24 px.
		mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextTitle.getTextSize() * 1.2f);
		mTextLayout.addView(mTextTitle);
		mTextEdit = new EditText(mMainApp.mMainActivity);
		mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Horizontal scrolling keeps the value on one line instead of wrapping.
		mTextEdit.setHorizontallyScrolling(true);
		mTextLayout.addView(mTextEdit);

		mPasswordLayout = new LinearLayout(mMainApp.mMainActivity);
		mPasswordLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPasswordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mPasswordLayout.setOrientation(LinearLayout.VERTICAL);
		mPasswordLayout.setPadding(20, 0, 20, 0);	
		mPasswordTitle = new TextView(mMainApp.mMainActivity);
		mPasswordTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPasswordTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPasswordTitle.getTextSize() * 1.2f);
		mPasswordLayout.addView(mPasswordTitle);
		mPasswordEdit = new EditText(mMainApp.mMainActivity);
		mPasswordEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordLayout.addView(mPasswordEdit);

		mLoginLayout = new LinearLayout(mMainApp.mMainActivity);
		mLoginLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLoginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoginLayout.setOrientation(LinearLayout.VERTICAL);
		mLoginLayout.setPadding(20, 0, 20, 0);	
		mLoginTitle = new TextView(mMainApp.mMainActivity);
		mLoginTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLoginTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLoginTitle.getTextSize() * 1.2f);
		mLoginTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoginLayout.addView(mLoginTitle);
		mLoginUIDEdit = new EditText(mMainApp.mMainActivity);
		mLoginUIDEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLoginLayout.addView(mLoginUIDEdit);
		mLoginPWDEdit = new EditText(mMainApp.mMainActivity);
		mLoginPWDEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLoginPWDEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mLoginLayout.addView(mLoginPWDEdit);
		
		mLineInputLayout = new LinearLayout(mMainApp.mMainActivity);
		// Sizes are fixed pixels: the 200 px edit plus two 80 px buttons take 360 of the bar's 400
		// px.
		mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER));
		mLineInputEditText = new EditText(mMainApp.mMainActivity);
		mLineInputEditText.setLayoutParams(new FrameLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mLineInputLayout.addView(mLineInputEditText);
		mLineInputButton1 = new Button(mMainApp.mMainActivity);
		mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		mLineInputLayout.addView(mLineInputButton1);
		// The first button reports 1 with the current text, the second reports 0; both hide the
		// bar and the soft keyboard first.
		mLineInputButton1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v)
			{
				mLineInputLayout.setVisibility(LinearLayout.GONE);
				InputMethodManager imm = (InputMethodManager)mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
				{
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}
				
				if(mMainApp.mGLView != null)
				{
					// The callback runs on the GL view's queue, not the UI thread; with no GL view
					// the input is not reported.
					mMainApp.mGLView.queueEvent(new Runnable(){
						public void run() 
						{
							mMainApp.onLineInput(1, mLineInputEditText.getText().toString());
						}});
				}
			}});
		mLineInputButton2 = new Button(mMainApp.mMainActivity);
		mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		mLineInputLayout.addView(mLineInputButton2);
		mLineInputButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				mLineInputLayout.setVisibility(LinearLayout.GONE);
				InputMethodManager imm = (InputMethodManager)mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
				{
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}
				
				if(mMainApp.mGLView != null)
				{
					mMainApp.mGLView.queueEvent(new Runnable(){
						public void run() 
						{
							mMainApp.onLineInput(0, mLineInputEditText.getText().toString());
						}});
				}
			}});
		// The bar starts invisible and is only made visible by mLineInputHandler.
		mLineInputLayout.setVisibility(LinearLayout.INVISIBLE);
		mMainApp.mGameFrame.addView(mLineInputLayout);
	}

	/**
	 * A Handler created with no Looper argument binds to the Looper of the thread that constructs
	 * this object, so construction must happen on a thread with a Looper, normally the UI thread.
	 */
	public Handler mDialogHandler = new Handler() 
	{
		public void handleMessage(android.os.Message msg) 
		{
			mDialogID = msg.what;
			switch(msg.what)
			{
			case DIALOG_WEBDIALOG:
				{
					String strLoading = mMainApp.getProperty("Loading");
					if(strLoading == null)
						strLoading = "Loading...";
					// msg.obj is the URL string posted by openWebDialog.
					WebDialog webDialog = new WebDialog(mMainApp.mMainActivity, msg.obj.toString(), strLoading);
					webDialog.show();
				}
				break;
			case DIALOG_ALERT:
			case DIALOG_PROMPT:
			case DIALOG_TEXT:
			case DIALOG_PASSWORD:
			case DIALOG_LOGIN:
				// Each showing starts cancelled, as on first creation.
				mReturnCode = 0;
				// A managed dialog is created once per id and reused on later showings, which is
				// why onPrepareDialog reloads the per-call text.
				mMainApp.mMainActivity.showDialog(mDialogID);
				break;
			case DIALOG_OPENFILE:
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Nothing waits here; the chosen image arrives later in onActivityResult under
				// ACTION_OPENFILE.
				mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
			}break;
			case DIALOG_CAMERA:
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture target is named after the current time in milliseconds, so
				// successive captures get distinct files.
				mTakenPhoto = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", System.currentTimeMillis()));
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakenPhoto));
				mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
			}break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Message 0 hides the bar and the keyboard, 1 or 2 show it with the stored texts, and any
	 * other value is ignored.
	 */
	@SuppressWarnings("deprecation")
	public Handler mLineInputHandler = new Handler() 
	{
		public void handleMessage(android.os.Message msg)
		{			
			InputMethodManager imm = (InputMethodManager)mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			switch(msg.what)
			{
			case 0:
				{
					mLineInputLayout.setVisibility(LinearLayout.GONE);
					if(imm != null)
					{
						imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
					}
				}break;
			case 1:
			case 2:
				{
					// The bar is brought to the front both before and after it becomes visible,
					// keeping it above the other children of the game frame.
					mMainApp.mGameFrame.bringChildToFront(mLineInputLayout);
					mLineInputLayout.setVisibility(LinearLayout.VISIBLE);
					mMainApp.mGameFrame.bringChildToFront(mLineInputLayout);
					mLineInputEditText.setText(mLineInputText);
					mLineInputButton1.setText(mLineInputButton1Text);
					mLineInputButton2.setText(mLineInputButton2Text);
					if(imm != null)
					{
						imm.showSoftInput(mLineInputEditText, 0);
					}
				}break;
			}
		};
	};
	
	// Blocks the calling thread until the dialog notifies mLocker.
	public void alert(String msg) 
	{
		// The flag is set before posting, so a pause arriving while the dialog is still queued
		// already sees a dialog to release.
		mShowDialog = true;
		mText = msg;
		mTitle = "";
		mDialogHandler.sendEmptyMessage(DIALOG_ALERT);
		synchronized (mLocker) 
		{
			try 
			{
				mLocker.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		mShowDialog = false;
	}

	/**
	 * Returns 1 for OK and 0 for Cancel, the back key or a release by onPause or onResume.
	 */
	public int prompt(String msg) 
	{
		mShowDialog = true;
		mText = msg;
		mTitle = "";
		mDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
		synchronized (mLocker) 
		{
			try 
			{
				mLocker.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		mShowDialog = false;
		return mReturnCode;
	}

	/**
	 * Returns the edited text only when OK was pressed; any other outcome gives back defaultText.
	 */
	public String getText(String title, int maxLength, int type, String defaultText) 
	{
		mShowDialog = true;
		mTitle = title;
		mText = defaultText;
		mDialogHandler.sendEmptyMessage(DIALOG_TEXT);
		synchronized (mLocker) 
		{
			try 
			{
				mLocker.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		mShowDialog = false;
		if (mReturnCode == 1)
			return mText;
		return defaultText;
	}

	/**
	 * Unlike getText, returns null unless OK was pressed; the edit field starts empty because
	 * mText is set to "".
	 */
	public String getPassword(String title, int type) 
	{
		mShowDialog = true;
		mTitle = title;
		mText = "";
		mDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);
		synchronized (mLocker) 
		{
			try 
			{
				mLocker.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		mShowDialog = false;
		if (mReturnCode == 1)
			return mText;
		return null;
	}
	
	/**
	 * Builds the progress dialog directly on the calling thread and returns at once. mDialogID is
	 * zeroed so a pause does not treat it as a blocking dialog.
	 */
	public void showProgressDialog(String msg, int maxValue)
	{
		dismissProgressDialog();
		mShowDialog = true;
		// No blocking dialog is current, so a pause leaves this one alone.
		mDialogID = 0;
		mText = msg;
		mMaxValue = maxValue;
		
		try
		{
			mProgress = new ProgressDialog(mMainApp.mMainActivity);
			// For example, maxValue 100 followed by setProgressValue(25) fills a quarter of the
			// bar.
			if(-1 == mMaxValue)
			{
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			else
			{
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setMax(mMaxValue);
			}
			
			mProgress.setMessage(mText);
			// Not cancelable, so only dismissProgressDialog closes it.
			mProgress.setCancelable(false);
			mProgress.show();
			
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Does nothing when no progress dialog is being tracked.
	 */
	public void setProgressValue(int currentValue)
	{
		if(null != mProgress)
		{
			mProgress.setProgress(currentValue);
		}
	}
	
	/**
	 * Exceptions from cancel are swallowed; mShowDialog and mProgress are cleared either way.
	 */
	public void dismissProgressDialog()
	{
		try
		{
			if(null != mProgress)
			{
				mProgress.cancel();				
			}
		}
		catch(Exception e)
		{
			
		}
		
		mShowDialog = false;
		mProgress = null;
	}
	
	/**
	 * Starts a camera capture without waiting; the photo is delivered through onActivityResult and
	 * onOpenOrTakeDone.
	 */
	public void takePhoto()
	{
		mDialogHandler.sendEmptyMessage(DIALOG_CAMERA);
	}
	
	public void openFile()
	{
		mDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
	}
	
	/**
	 * uidPwd needs at least two non-null entries, read through toString. On return they hold the
	 * typed values after OK, otherwise the values passed in. The result code is 1 for OK and 0
	 * otherwise.
	 */
	public int login(String title, String uidText, String pwdText, Object[] uidPwd)
	{
		mShowDialog = true;
		mTitle = title;
		mUIDText = uidText;
		mPWDText = pwdText;
		
		mUID = uidPwd[0].toString();
		mPWD = uidPwd[1].toString();
		
		mDialogHandler.sendEmptyMessage(DIALOG_LOGIN);
		synchronized (mLocker) 
		{
			try 
			{
				mLocker.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		mShowDialog = false;
		
		uidPwd[0] = mUID;
		uidPwd[1] = mPWD;
		
		return mReturnCode;
	}
	
	/**
	 * Posts the URL and returns at once; no caller waits for a web dialog.
	 */
	public void openWebDialog(String urlStr)
	{	
		Message msg = new Message();
		msg.what = DIALOG_WEBDIALOG;
		msg.obj = urlStr;
		
		mDialogHandler.sendMessage(msg);
	}
	
	/**
	 * type 1 or 2 shows the bar with these texts, 0 hides it; the texts are stored before posting
	 * so the handler reads the new values.
	 */
	public void startLineInput(int type, String text, String button1Text, String button2Text)
	{
		mLineInputText = text;
		mLineInputButton1Text = button1Text;
		mLineInputButton2Text = button2Text;
		
		mLineInputHandler.sendEmptyMessage(type);
	}
	
	public void stopLineInput()
	{
		// Sends the same message 0 as startLineInput(0, ...), hiding the bar without reporting any
		// input.
		mLineInputHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Reached only on the first showing of each id. Button labels come from the "OK" and "Cancel"
	 * properties, falling back to the English words, and any id other than the five blocking ones
	 * returns null.
	 */
	public Dialog onCreateDialog(int id) 
	{
		mReturnCode = 0;
		String strOK = mMainApp.getProperty("OK");
		if(strOK == null)
			strOK = "OK";
		String strCancel = mMainApp.getProperty("Cancel");
		if(strCancel == null)
			strCancel = "Cancel";
		switch (id) {
		case DIALOG_LOGIN:
		{
			mLoginTitle.setText(mTitle);
			mLoginUIDEdit.setText(mUID);
			mLoginUIDEdit.setHint(mUIDText);
			mLoginPWDEdit.setText(mPWD);
			mLoginPWDEdit.setHint(mPWDText);
			
			Dialog loginDialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle("")
					.setView(mLoginLayout)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The typed values are copied into the shared fields before notifying,
							// so the caller reads them as soon as its wait returns.
							mReturnCode = 1;
							mUID = mLoginUIDEdit.getText().toString();
							mPWD = mLoginPWDEdit.getText().toString();
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					})
					.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mReturnCode = 0;
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					}).create();
			// Cancelling with the back key also wakes the caller, which then gets whatever
			// mReturnCode and mUID/mPWD hold. OK and Cancel notify themselves; the dismissal that
			// follows them wakes no one, so it cannot release the caller of a later dialog.
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notify();
					}
				}
			});
			return loginDialog;
		}
		case DIALOG_PASSWORD:
		{
			// The title sits in the layout's own TextView, so the dialog's title bar is left
			// empty.
			mPasswordTitle.setText(mTitle);
			Dialog passwordDialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle("")
					.setView(mPasswordLayout)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// mText is written before notify, which getPassword relies on when it
							// returns mText for code 1.
							mReturnCode = 1;
							mText = mPasswordEdit.getText().toString();
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					})
					.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mReturnCode = 0;
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					}).create();
			passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notify();
					}
				}
			});
			return passwordDialog;
		}
		case DIALOG_TEXT:
		{
			// The text dialog has the same OK, Cancel and back-key handling as the password
			// dialog, but starts from the caller's default text.
			mTextEdit.setText(mText);
			mTextTitle.setText(mTitle);
			Dialog textDialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle("")
					.setView(mTextLayout)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mReturnCode = 1;
							mText = mTextEdit.getText().toString();
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					})
					.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mReturnCode = 0;
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					}).create();
			textDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notify();
					}
				}
			});
			return textDialog;
		}
		case DIALOG_PROMPT: 
		{
			// The prompt shows mTitle in the title bar and the message in mPromptLayout; only the
			// return code goes back to the caller.
			Dialog promptDialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle(mTitle)
					.setView(mPromptLayout)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mReturnCode = 1;
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					})
					.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mReturnCode = 0;
							synchronized (mLocker) {
								mLocker.notify();
							}
						}
					}).create();
			promptDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notify();
					}
				}
			});
			return promptDialog;
		}

		case DIALOG_ALERT:
		{
			Dialog alertDialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle(mTitle)
					.setView(mAlertLayout)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						// The OK button does nothing itself; the dismissal it causes is what wakes
						// the caller.
						public void onClick(DialogInterface dialog,	int whichButton) {								
						}
					}).create();

			// Waking on dismiss rather than on a click releases alert for OK and for the back key
			// alike.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notify();
					}
				}
			});

			return alertDialog; 
		}
		}

		return null; 
	}

	/**
	 * Runs before every showing of a reused dialog, copying the current request into the shared
	 * views because onCreateDialog set them only the first time.
	 */
	public void onPrepareDialog(int id, Dialog dialog) 
	{
		switch (id) 
		{
		case DIALOG_ALERT:
			dialog.setTitle(mTitle);
			mAlertText.setText(mText);
			break;
			
		case DIALOG_PROMPT:
			dialog.setTitle(mTitle);
			mPromptText.setText(mText);
			break;
			
		case DIALOG_TEXT:
			mTextEdit.setText(mText);
			mTextTitle.setText(mTitle);
			// The text, password and login dialogs keep their title bar empty and show the title
			// inside their layouts.
			dialog.setTitle("");
			break;
			
		case DIALOG_PASSWORD:
			mPasswordTitle.setText(mTitle);
			// Clears the password box on each showing, since getPassword always passes an empty
			// mText.
			mPasswordEdit.setText(mText);
			dialog.setTitle("");
			break;
			
		case DIALOG_LOGIN:
			mLoginTitle.setText(mTitle);
			mLoginUIDEdit.setText(mUID);
			mLoginUIDEdit.setHint(mUIDText);
			mLoginPWDEdit.setText(mPWD);
			mLoginPWDEdit.setHint(mPWDText);
			break;
		}
	}

	/**
	 * Both branches decode the image twice: first for bounds only, then at a computed sample size.
	 * They write a quality-50 JPEG into the temp directory and pass its path to onOpenOrTakeDone.
	 * Any exception ends the handling without a callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try 
		{
			switch (requestCode) 
			{
			case ACTION_OPENFILE:
				if (resultCode == Activity.RESULT_OK) 
				{
					Uri selectedImage = data.getData();
					ContentResolver resolver = mMainApp.mMainActivity.getContentResolver();
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// A bounds-only decode reads the width and height without allocating pixels.
					options.inJustDecodeBounds = true;
					InputStream in = resolver.openInputStream(selectedImage);
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					
					// If the bounds decode failed, the sample size stays 1 and the image is
					// decoded at full size.
					if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
					{
				    }
					else
				    {
						// The helper is given a side of 800 and an area of 800 * 600 = 480000
						// pixels.
						options.inSampleSize = JNIGraphUtils.computeSampleSize(options, 800, (800 * 600));
				    }
					options.inJustDecodeBounds = false;
					options.inDither = false;
					in = resolver.openInputStream(selectedImage);
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
					
					// The name comes from the hash of the content URI, so picking the same image
					// again replaces the same file.
					File localFile = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", selectedImage.toString().hashCode()));
					if(localFile.exists())
						localFile.delete();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));			
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					bos.flush();
					bos.close();
					mMainApp.onOpenOrTakeDone(localFile.getAbsolutePath());
				}
				break;
				
			// Nothing is delivered if the capture file is missing or unreadable; mTakenPhoto is
			// cleared in either case.
			case ACTION_TAKEPHOTO:
				if (resultCode == Activity.RESULT_OK) 
				{
					if(mTakenPhoto != null && mTakenPhoto.canRead())
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inJustDecodeBounds = true;
						InputStream in = new FileInputStream(mTakenPhoto);
						BitmapFactory.decodeStream(in, null, options);
						in.close();
						
						if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
						{
					    }
						else
					    {
							options.inSampleSize = JNIGraphUtils.computeSampleSize(options, 800, (800 * 600));
					    }
						options.inJustDecodeBounds = false;
						options.inDither = false;
						in = new FileInputStream(mTakenPhoto);
						Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
						in.close();
						
						// The copy is named from the hash of the capture file's name; the
						// full-size capture is deleted once the copy has been handed on.
						File localFile = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", mTakenPhoto.getName().hashCode()));
						if(localFile.exists())
							localFile.delete();
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));			
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
						bos.flush();
						bos.close();
						mMainApp.onOpenOrTakeDone(localFile.getAbsolutePath());
						mTakenPhoto.delete();					
					}
					mTakenPhoto = null;
				}
			}
		} 
		catch (Exception e) 
		{

		}
	}

	/**
	 * Releases a caller still waiting on one of the blocking dialogs with code 0. It notifies
	 * before dismissDialog, so the caller is freed even if the dismissal throws, which is ignored.
	 */
	public void onResume() 
	{
		if (mShowDialog && mDialogID >= DIALOG_FIRST && mDialogID <= DIALOG_LAST) 
		{
			mReturnCode = 0;
			mShowDialog = false;
			synchronized (mLocker) 
			{
				mLocker.notify();
			}
			try 
			{
				mMainApp.mMainActivity.dismissDialog(mDialogID);
			} 
			catch (Exception e) 
			{
			}
			mDialogID = 0;
		}
	}

	/**
	 * Same release as onResume: the waiting caller gets code 0 and any typed text is discarded,
	 * and an id outside 1..7 or a cleared flag leaves everything alone.
	 */
	public void onPause() 
	{
		if (mShowDialog && mDialogID >= DIALOG_FIRST && mDialogID <= DIALOG_LAST) 
		{
			mReturnCode = 0;
			mShowDialog = false;
			synchronized (mLocker) 
			{
				mLocker.notify();
			}
			try 
			{
				mMainApp.mMainActivity.dismissDialog(mDialogID);
			} 
			catch (Exception e) 
			{
			}
			mDialogID = 0;
		}
	}
}
