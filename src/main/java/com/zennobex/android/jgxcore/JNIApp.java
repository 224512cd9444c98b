/*
 * Connects an Android activity to a native engine. The activity forwards its lifecycle, input and
 * dialog callbacks here: onCreate builds the view tree and most helper modules, initApp reports
 * device properties to native code, reads a bundled config and unpacks a bundled cache zip, and
 * update and draw then run each frame. Native code calls back into the public methods under the
 * JNI headings, and most of them hand off to one helper. The bInited flag gates frame and input
 * forwarding, and bQuit is turned into teardown and activity finish at the end of the next update.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIApp {
    public static final int ACTIVETY_CODE_MO9PURCHASE = 100;
    public Activity mMainActivity = null;
    public AssetManager mAssetManager = null;
    public JNIAdSystem mAdSystem = null;
    public JNIEvent mEvent = null;
    public JNIAudio mAudio = null;
    public JNIMusicPlayer mMusicPlayer = null;
    public JNIDialog mDialog = null;
    public JNIGraphUtils mGraphUtils = null;
    /**
     * Created in initApp rather than onCreate, so it is null until initApp has run; the JNI http
     * methods, and readConfig's hosts section, depend on it.
     */
    public JNIHttpHub mHttpHub = null;
    /**
     * Also created in initApp; the file, cache, domain and extraction code all read mCacheDir from
     * it, so none of them may run before initApp.
     */
    public JNIFileLoader mFileLoader = null;
    public PayPalPurchase mPayPalPurchase = null;
    public KZPurchase mKZPurchase = null;
    public GPPurchase mGPPurchase = null;
    public JNIFaceBook mFaceBook = null;
    public MO9Purchase mMO9Purchase = null;
    public LocalPushNotification mLocalPushNotification = null;
    private PowerManager mPowerManager = null;
    /**
     * Held only while the window has focus; enableDimWakeLock replaces it and disableDimWakeLock
     * releases it and clears the field.
     */
    private PowerManager.WakeLock mWakeLock = null;

    public RelativeLayout mMainLayout = null;
    public FrameLayout mGameFrame = null;
    public ImageView mBackGround = null;
    /**
     * Rebuilt on every onResume and inserted at child index 0 of mGameFrame, so the background
     * image added later by setupBackGround draws above it until message 4 removes that image.
     */
    public HyperView mGLView = null;

    /**
     * Set as the last step of initApp, so a repeated initApp returns early; update, draw and the
     * key, pen and acceleration forwarders do nothing while it is false, and freeApp clears it.
     */
    public boolean bInited = false;
    /**
     * Set by exitApp and checked at the end of update, after nativeUpdate returns, which then
     * calls freeApp and finishes the activity.
     */
    public boolean bQuit = false;

    /**
     * Names the marker file v<code>.dat in the cache dir, for example v12.dat for version code 12,
     * which records that the cache zip was extracted for this version; it stays 0 if the lookup in
     * initApp fails.
     */
    public int mVersionCode = 0;
    /**
     * Java-side strings read through getProperty for progress and error text; these are separate
     * from the values sent to native code through nativeAddProperty.
     */
    private Hashtable<String, String> mProperties = new Hashtable<String, String>();

    /**
     * Handoff from onOpenOrTakeDone to update: the path and flag are written together and consumed
     * on the next frame, so only the last path set before that frame is delivered.
     */
    private String mFilePath = "";
    private boolean mReceiveFileOpened = false;

    /**
     * Fraction from 0 to 1; stays 0 until the first battery broadcast arrives and keeps its last
     * value after onPause unregisters the receiver.
     */
    private float mBatteryLevel = 0;
    private BroadcastReceiver mBatteryInfoRecver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Computes level over scale as a float, for example level 45 and scale 100 give 0.45;
            // a scale of 0, including a missing extra, leaves the previous value in place instead
            // of dividing by zero.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                if (scale != 0) {
                    mBatteryLevel = (float) level / scale;
                }
            }
        }
    };

    /**
     * Progress messages posted by extractCacheFile: 0 shows the background and a preparing dialog,
     * 1 shows an extracting dialog sized by arg1, 2 sets the progress to arg1, 3 dismisses the
     * dialog and 4 removes the background. The no-argument Handler constructor binds to the looper
     * of the thread that constructed this object, so if initApp runs on that same thread, the
     * messages are handled only after it returns.
     */
    private Handler extractfile = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                JNIApp.this.setupBackGround();
                // The config can supply localized text through setProperty; without it the
                // built-in English text is shown.
                String desc = JNIApp.this.getProperty("Preparing");
                if (desc != null) {
                    JNIApp.this.mDialog.showProgressDialog(desc, -1);
                } else {
                    JNIApp.this.mDialog.showProgressDialog("Preparing files...",
                            -1);
                }
                break;
            case 1:
                String sd = JNIApp.this.getProperty("Extracting");
                if (sd != null) {
                    JNIApp.this.mDialog.showProgressDialog(sd, msg.arg1);
                } else {
                    JNIApp.this.mDialog.showProgressDialog(
                            "Extracting files...", msg.arg1);
                }
                break;
            case 2:
                JNIApp.this.mDialog.setProgressValue(msg.arg1);
                break;
            case 3:
                JNIApp.this.mDialog.dismissProgressDialog();
                break;
            case 4:
                // mBackGround stays null when bg.png could not be loaded, and it is nulled here so
                // a second message 4 does nothing.
                if (JNIApp.this.mBackGround != null) {
                    JNIApp.this.mGameFrame.removeView(JNIApp.this.mBackGround);
                    JNIApp.this.mBackGround = null;
                }
                break;
            }
        }
    };

    /**
     * Receives the code posted by setOrientation: 1 requests portrait and 2 requests landscape;
     * any other code is ignored.
     */
    private Handler mOrientationHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // portrait
                JNIApp.this.mMainActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2: // landscape
                JNIApp.this.mMainActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }
        }
    };

    /**
     * Keeps every domain from createDomain referenced until releaseDomain removes it;
     * deleteDomains does not touch this list.
     */
    private Vector<JNIDomain> mDomains = new Vector<JNIDomain>();

    public String getProperty(String name) {
        return this.mProperties.get(name);
    }

    public void setProperty(String name, String val) {
        this.mProperties.put(name, val);
    }

    /**
     * Order matters here: onCreate must already have run because the purchase modules it creates
     * are used below, the http hub and file loader must exist before readConfig writes into them,
     * and the version code must be read before readConfig and extractCacheFile because both name
     * the v<code>.dat marker with it.
     */
    public void initApp(int width, int height) {

        if (this.bInited) {
            return;
        }

        this.mHttpHub = new JNIHttpHub(this);
        this.mHttpHub.initThread(3);
        this.mGraphUtils = new JNIGraphUtils();
        this.mFileLoader = new JNIFileLoader(this);

        this.mPayPalPurchase.initPayPal();

        this.mKZPurchase.initPurchase();
        
        // Add base properties

        // - IMEI
        String devid = null;
        // Each branch adds an IMEI property: the telephony device id if available, else the Wi-Fi
        // MAC address, else a fixed placeholder string.
        TelephonyManager tm = (TelephonyManager) this.mMainActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            devid = tm.getDeviceId();
        }
        if (devid != null) {
            this.nativeAddProperty("IMEI", devid);
        } else {
            WifiManager wm = (WifiManager) this.mMainActivity
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                if (wm.getConnectionInfo().getMacAddress() != null) {
                    this.nativeAddProperty("IMEI", wm.getConnectionInfo()
                            .getMacAddress());
                } else {
                    this.nativeAddProperty("IMEI", "1234567890");
                }
            } else {
                this.nativeAddProperty("IMEI", "1234567890");
            }
        }

        // Build.VERSION.SDK is a string such as "8"; it is parsed and re-formatted as a decimal,
        // so a non-numeric value would throw here.
        this.nativeAddProperty("DeviceID",
                String.format("%d", Integer.parseInt(Build.VERSION.SDK)));
        
        // - Identifier
        String pkgName = this.mMainActivity.getClass().getPackage().getName();
        this.nativeAddProperty("Identifier", pkgName);
        
        // - AppVersion
        try {
            PackageInfo pkgInfo = this.mMainActivity.getPackageManager()
                    .getPackageInfo(pkgName, 0);
            this.nativeAddProperty("AppVersion", pkgInfo.versionName);
        } catch (Exception e) {
            this.nativeAddProperty("AppVersion", "0");
        }

        // - TempPath
        this.nativeAddProperty("TempPath", this.mFileLoader.mTempDir.getAbsolutePath());
        
        // - HasCamera
        this.nativeAddProperty("HasCamera", "yes");
        
        // - VersionCode
        try {
            // On failure mVersionCode keeps its previous value, 0 on a first run, so the marker
            // file becomes v0.dat.
            PackageInfo pkgInfo = this.mMainActivity.getPackageManager()
                    .getPackageInfo(pkgName, 0);
            this.mVersionCode = pkgInfo.versionCode;
        } catch (Exception e) {
            
        }
        
        // Runs before extractCacheFile, which creates the version marker only after it succeeds;
        // readConfig therefore sees no marker on the first launch of a version and seeds the
        // cookies from the config only then.
        this.readConfig("/com/res/config.xml");
        
        // Runs synchronously, and on failure it calls exitApp, so the first update after init
        // tears the app down again.
        this.extractCacheFile();

        // Passes 1 for portrait and 2 for landscape; any other requested orientation, such as
        // unspecified, skips nativeInit, while bInited is still set to true below.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == this.mMainActivity
                .getRequestedOrientation()) {
            this.nativeInit(width, height, 1);
        } else if (this.mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.nativeInit(width, height, 2);
        }
        
        this.bInited = true;
    }

    /**
     * Reverses initApp's native, http and payment setup and clears both flags so initApp can run
     * again; the modules freed in onDestroy are left alone here.
     */
    public void freeApp() {
        
        this.nativeFree();

        this.mHttpHub.freeThreads();

        this.mPayPalPurchase.freePayPal();

        this.bQuit = false;
        this.bInited = false;

    }

    /**
     * Per-frame order: queued events first, then each module's polling, then any pending opened
     * file, then the native update, so native code sees a file-open notification before the update
     * of the same frame.
     */
    public void update() {

        if (this.bInited) {

            this.mEvent.DispatchEvent();
            this.mPayPalPurchase.update();
            this.mKZPurchase.update();
            this.mGPPurchase.update();
            this.mHttpHub.Update();
            this.mFileLoader.update();
            this.mFaceBook.update();
            this.mMO9Purchase.update();
            this.mMusicPlayer.checkDone();
            if (this.mReceiveFileOpened) {
               // The flag is cleared before the native call, so an exception below does not cause
               // the same file to be delivered again next frame.
               this.mReceiveFileOpened = false; 
               try {
                   File f = new File(this.mFilePath);
                   // File.length returns 0 for a missing file, and the cast to int wraps for files
                   // above Integer.MAX_VALUE bytes.
                   this.nativeOnFileOpened(this.mFilePath, (int)f.length());
               } catch (Exception e) {
                   e.printStackTrace();
               }
               
            }
            this.nativeUpdate();
            // Checked after nativeUpdate, so an exitApp call made from native code during this
            // frame takes effect before the next frame.
            if (this.bQuit) {
                this.freeApp();
                this.mMainActivity.finish();
            }
        }
    }

    public void draw() {

        if (this.bInited) {
            this.nativeDraw();
        }

    }

    public void onKeyEvent(int action, int keyCode) {

        if (this.bInited) {
            this.nativeKeyEvent(action, keyCode);
        }

    }

    public void onPenEvent(int id, int event, int x, int y, int size) {

        if (this.bInited) {
            this.nativePenEvent(id, event, x, y, size);
        }

    }

    public void onAccEvent(double ax, double ay, double az) {

        if (this.bInited) {
            this.nativeAccEvent(ax, ay, az);
        }

    }

    /**
     * Unlike the input forwarders, this is not gated by bInited, so it reaches native code even
     * before initApp or after freeApp.
     */
    public void onEGLResume() {

        this.nativeOnResume();

    }

    public void onEGLPause() {

        this.nativeOnPause();

    }

    public void onLineInput(int type, String str) {

        this.nativeOnLineInput(type, str);

    }

    /**
     * Only records the file; the native notification is sent from update on the next frame while
     * bInited is true.
     */
    public void onOpenOrTakeDone(String fileName) {

        this.mReceiveFileOpened = true;
        this.mFilePath = fileName;
        
    }

    /**
     * Builds a RelativeLayout holding a full-size FrameLayout that later receives the GL view and
     * the background image, then creates the modules that do not need the file loader; this must
     * run before initApp and onResume.
     */
    public void onCreate(Activity act) {

        // init members

        this.mMainActivity = act;
        this.mAssetManager = this.mMainActivity.getAssets();

        // create main layout

        this.mMainLayout = new RelativeLayout(this.mMainActivity);
        this.mMainLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.mMainLayout.setGravity(RelativeLayout.CENTER_HORIZONTAL);

        this.mGameFrame = new FrameLayout(this.mMainActivity);
        this.mGameFrame
                .setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));

        this.mMainLayout.addView(this.mGameFrame);

        // init modules

        this.mEvent = new JNIEvent(this);
        this.mAdSystem = new JNIAdSystem(this);
        this.mAudio = new JNIAudio();
        this.mMusicPlayer = new JNIMusicPlayer(this);
        this.mDialog = new JNIDialog(this);

        // The content view is set before the purchase and notification modules are created, so
        // those constructors already see the layout installed.
        this.mMainActivity.setContentView(this.mMainLayout);

        this.mKZPurchase = new KZPurchase(this);
        this.mPayPalPurchase = new PayPalPurchase(this);
        this.mGPPurchase = new GPPurchase(this.mMainActivity);
        this.mFaceBook = new JNIFaceBook(this);
        this.mMO9Purchase = new MO9Purchase(this.mMainActivity, this);
        this.mMO9Purchase.initPurchase();
        this.mLocalPushNotification = new LocalPushNotification(this.mMainActivity);

    }

    /**
     * Releases the purchase, ad and notification-related state but not the native side; that is
     * done by freeApp through the bQuit path.
     */
    public void onDestroy() {

        this.mKZPurchase.freePurchase();
        this.mGPPurchase.free();
        this.mAdSystem.freeAd();
        this.mMO9Purchase.freePurchase();
        AlarmReceiver.mAppRunning = false;
    }

    /**
     * Removes any earlier GL view before creating a new one so the frame holds only one; the
     * battery receiver registered here is unregistered in onPause, and the two calls must stay
     * paired.
     */
    public void onResume() {

        this.mDialog.onResume();

        if (this.mGLView != null) {
            this.mGameFrame.removeView(this.mGLView);
        }
        this.mGLView = new HyperView(this);
        this.mGLView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        this.mGameFrame.addView(this.mGLView, 0);
        this.mGLView.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.mMainActivity.registerReceiver(this.mBatteryInfoRecver,
                intentFilter);
    }

    public void onPause() {

        this.mDialog.onPause();

        if (this.mGLView != null) {
            this.mGLView.onPause();
        }

        // unregisterReceiver throws if the receiver is not registered, so this relies on onResume
        // having run first.
        this.mMainActivity.unregisterReceiver(this.mBatteryInfoRecver);
    }

    public Dialog onCreateDialog(int id) {

        return this.mDialog.onCreateDialog(id);
    }

    public void onPrepareDialog(int id, Dialog dialog) {

        this.mDialog.onPrepareDialog(id, dialog);

    }

    /**
     * Focus, not resume, drives audio, the dim wake lock and the AlarmReceiver running flag, so
     * they pause whenever another window such as a dialog takes focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {

            if (this.mAudio != null) {
                this.mAudio.onResume();
            }

            if (this.mMusicPlayer != null) {
                this.mMusicPlayer.onResume();
            }
            this.enableDimWakeLock();
            AlarmReceiver.mAppRunning = true;
        } else {

            if (this.mAudio != null) {
                this.mAudio.onPause();
            }

            if (this.mMusicPlayer != null) {
                this.mMusicPlayer.onPause();
            }
            this.disableDimWakeLock();
            AlarmReceiver.mAppRunning = false;
        }
    }

    /**
     * Every result goes to all three modules in turn, whatever the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.mDialog.onActivityResult(requestCode, resultCode, data);
        this.mFaceBook.onActivityResult(requestCode, resultCode, data);
        this.mMO9Purchase.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The KZ purchase module sees the key first; when it returns true the event module never
     * receives that key. onKeyUp below follows the same order.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (this.mKZPurchase.onKeyDown(keyCode, event)) {
            return true;
        }

        return this.mEvent.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (this.mKZPurchase.onKeyUp(keyCode, event)) {
            return true;
        }

        return this.mEvent.onKeyUp(keyCode, event);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        return this.mEvent.onKeyLongPress(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {

        return this.mEvent.onTouchEvent(event);
    }

    // Native methods

    private native void nativeInit(int width, int height, int orientation);

    private native void nativeFree();

    private native void nativeUpdate();

    private native void nativeDraw();

    private native void nativeKeyEvent(int action, int keyCode);

    private native void nativePenEvent(int id, int event, int x, int y, int size);

    private native void nativeAccEvent(double x, double y, double z);

    private native void nativeAddProperty(String name, String val);

    public native void nativeOnResume();

    public native void nativeOnPause();

    public native void nativeOnLineInput(int type, String str);

    public native void nativeOnFileOpened(String fileName, int fileSize);

    /*
     * Jni Call
     */

    /** JNI Tools **/

    public void exitApp() {
        // Only sets the flag; teardown happens at the end of the next update, and only while
        // bInited is true.
        this.bQuit = true;
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app can view the URI.
     */
    public void shellExec(String uri) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        this.mMainActivity.startActivity(i);
    }

    public void setUpdateSpeed(int speed) {
        
        if (this.mGLView != null) {
            this.mGLView.setUpdateSpeed(speed);
        }

    }

    /**
     * Portrait is compared with ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape with the
     * literal 2 used by mOrientationHandler. Example: a call with 2 while the activity already
     * requests landscape returns at once; otherwise the message is queued and the GL view is told
     * immediately, before the handler applies the change. mGLView must already exist, that is,
     * onResume must have run.
     */
    public void setOrientation(int orientation) {

        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation
                && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == this.mMainActivity
                        .getRequestedOrientation()) {
            return;
        }
        if (2 == orientation
                && ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == this.mMainActivity
                        .getRequestedOrientation()) {
            return;
        }

        this.mOrientationHandler.sendEmptyMessage(orientation);
        this.mGLView.onOrientationChanged();
    }

    /** JNI FileLoader Interface **/

    public Object loadFile(String url, int flag, int version, int sync,
            int priority, int cObject) {

        return this.mFileLoader.loadFile(url, flag, version, sync, priority,
                cObject);

    }

    public Object loadFileWithPost(String url, int flag, int version, int sync,
            int priority, int cObject, byte[] post) {

        return this.mFileLoader.loadFileWithPost(url, flag, version, sync,
                priority, cObject, post);
    }

    public void cancelFile(Object loader) {

        this.mFileLoader.cancel(loader);
    }

    public void setHttpBatch(String pattern, String batch) {

        this.mFileLoader.setHttpBatch(pattern, batch);
    }

    public void setAppCache(String homeUrl) {
        
        this.mFileLoader.setAppCache(homeUrl);
    }
    
    public void closeAppCache() {
        
        this.mFileLoader.closeAppCache();
    }
    
    public void clearAppCache(String url) {
        
        this.mFileLoader.clearAppCache(url);
    }
    
    public void clearSystemCache(String url) {
        
        this.mFileLoader.clearSystemCache(url);
    }
    
    /** JNI FileStream Interface **/

    public Object openFileStream(String fileName, int offset) {

        // Each call creates a new JNIStream bound to this object and the file name.
        return new JNIStream(this, fileName);
    }

    /** JNI GraphUtils Interface **/

    public Object getGraphUtils() {

        return this.mGraphUtils;
    }

    /** JNI FaceBook Interface **/

    public Object getFaceBook() {
        return this.mFaceBook;
    }

    public Object getMO9Purchase() {
        return this.mMO9Purchase;       
    }
    
    /** JNI Audio Interface **/

    public void startAudioDevice() {

        this.mAudio.startDevice();
    }

    public void stopAudioDevice() {

        this.mAudio.stopDevice();
    }

    public void resetAudioDevice(int sampleRate, int samplePerBuffer, int isStereo) {

        this.mAudio.reset(sampleRate, samplePerBuffer, isStereo);
    }

    /** JNI MusicPlayer Interface **/

    public int playMusic(String uri, int loops) {

        return this.mMusicPlayer.play(uri, loops);
    }

    public void pauseMusic() {

        this.mMusicPlayer.pause();
    }

    public void resumeMusic() {

        this.mMusicPlayer.resume();
    }

    public void stopMusic() {

        this.mMusicPlayer.stop();
    }

    public void setMusicVolume(int volume) {

        this.mMusicPlayer.setVolume(volume);
    }

    /** JNI Domain Interface **/

    public Object createDomain(String name) {

        // The cookie file lives in the cache dir as cookie_<code>.ck, with the code taken from
        // SHACode for the domain name; if building the name throws, the domain is created with a
        // null file.
        File ckFile = null;
        try {
            ckFile = new File(this.mFileLoader.mCacheDir, "cookie_"
                    + SHACode.getCode(name) + ".ck");
        } catch (Exception e) {
        }
        JNIDomain domain = new JNIDomain(ckFile);
        this.mDomains.addElement(domain);
        return domain;
    }

    public void releaseDomain(Object domain) {

        this.mDomains.removeElement(domain);
    }

    /**
     * Deletes every cookie_ file in the cache dir, but the domains in mDomains remain; listFiles
     * returns null when the directory is missing, which ends the method early.
     */
    public void deleteDomains() {

        File files[] = this.mFileLoader.mCacheDir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; ++i) {
            try {
                if (files[i].getName().startsWith("cookie_"))
                    files[i].delete();
            } catch (Exception e) {
            }
        }

    }

    /** JNI Http Interface **/

    public Object httpRequest(String url, int jniPrivate, int priority, int async,
            int timeOut) {

        return this.mHttpHub.request(url, jniPrivate, async, priority, timeOut);
    }

    public void setHttpProxy(String proxy) {

        this.mHttpHub.setProxy(proxy);
    }

    /** JNI Acceleration Event **/

    public void startAcc() {
    
        this.mEvent.startAcc();
    }
    
    public void stopAcc() {

        this.mEvent.stopAcc();
    }

    /** JNI Battery Level **/

    public float getBatteryLevel() {
        
        // Returns the cached value from the broadcast receiver; it does not query the system on
        // each call.
        return this.mBatteryLevel;
    }
    
    /** JNI Ad System **/

    public void initAd() {

        this.mAdSystem.initAd();
    }
    
    public void freeAd() {

        this.mAdSystem.freeAd();
    }
    
    public void showAd(int type) {
        
        this.mAdSystem.showAd(type);
    }
    
    public void hideAd() {

        this.mAdSystem.hideAd();
    }

    public void setAdType(int type) {

        this.mAdSystem.setAdType(type);
    }

    /** JNI Dialog Interface **/

    public void startLineInput(int type, String text, String button1Text,
            String button2Text) {

        this.mDialog.startLineInput(type, text, button1Text, button2Text);
    }

    public void stopLineInput() {

        this.mDialog.stopLineInput();
    }

    public void showAlertDialog(String content) {

        this.mDialog.alert(content);
    }

    public int showPromptDialog(String content) {

        return this.mDialog.prompt(content);
    }

    public String showGetTextDialog(String title, int maxLength, int type,
            String defaultText) {

        return this.mDialog.getText(title, maxLength, type, defaultText);
    }

    public String showGetPasswordDialog(String title, int type) {

        return this.mDialog.getPassword(title, type);
    }

    /**
     * Sends with no sent or delivery intents, so the result is not reported back, and the method
     * always returns 0.
     */
    public int sendSMS(String addr, String msg) {
        SmsManager manager = SmsManager.getDefault();
        manager.sendTextMessage(addr, null, msg, null, null);
        return 0;
    }

    public void takePhoto() {
        
        this.mDialog.takePhoto();
    }
    
    public void openFile() {
        
        this.mDialog.openFile();
    }
    
    public int login(String title, String uidText, String pwdText,
            Object[] uidPwd) {
        return this.mDialog.login(title, uidText, pwdText, uidPwd);
    }
    
    public void openWebDialog(String url) {
        this.mDialog.openWebDialog(url);
    }

    /** JNI DataChannel Interface **/

    public Object createDataChannel(int container) {

        // A new channel is made on each call and is not tracked here.
        JNIDataChannel dc = new JNIDataChannel(container);
        return dc;
    }

    /** PayPal IAP Purchase **/

    public void PayPalStartPurchase(String serverUrl) {

        this.mPayPalPurchase.start(serverUrl);
    }

    public void PayPalPayPurchase(String receiver, int price, String item,
            String description, String username, String email, String pn) {

        this.mPayPalPurchase.purchase(receiver, price, item, description, username, email, pn);
    }

    public void PayPalFinishPurchase(String sid, String user, String customId, String payKey) {

        this.mPayPalPurchase.finishPurchase(sid, user, customId, payKey);
    }

    public void PayPalStopPurchase() {

        this.mPayPalPurchase.stop();
    }
    
    /** KZ IAP Purchase **/
    
    public void KZStartPurchase(int type, int amount) {
        
        this.mKZPurchase.startPurchase(type, amount);
    }
    
    public void KZPayPurchase(String gameID, String areaid, String serverid,
            String accountid, String roleid, String payprice,
            String paymemo, String cburl, String channel,
            String userdata, String paytypeid) {
        
        this.mKZPurchase.payPurchase(gameID, areaid, serverid,
                accountid, roleid, payprice,
                paymemo, cburl, channel,
                userdata, paytypeid);
    }
    
    public void KZFinishPurchase(String receipt) {
        
        this.mKZPurchase.finishPurchase(receipt);
        
    }
    
    public void KZStopPurchase() {
        
        this.mKZPurchase.stopPurchase();
        
    }
    
    /** GP IAP Purchase **/
    
    public void gpStartPurchase(String iabKey) {
        this.mGPPurchase.startPurchase(iabKey);
    }
    
    public void gpPayPurchase(String productId, String developerPayload,
            String accesstoken, String merchantPayload) {
        
        this.mGPPurchase.payPurchase(productId, developerPayload, accesstoken, merchantPayload);
    }
    
    public void gpFinishPurchase(String productToken) {
        this.mGPPurchase.finishPurchase(productToken);
    }
    
    public void gpStopPurchase() {
        this.mGPPurchase.stopPurchase();
    }
    
    /**
     * DES in CBC mode with PKCS5 padding: DESKeySpec needs at least 8 key bytes and uses the first
     * 8, and the IV must be 8 bytes. Any failure, including a short key, a wrong IV length or bad
     * padding from a wrong key, returns null. The local named encode holds the decrypted bytes.
     */
    public byte[] decryptFile(byte[] data, byte[] key, byte[] iv) {

        byte encode[] = null;

        try {
            DESKeySpec keySpec = new DESKeySpec(key);

            SecretKey secretKey = SecretKeyFactory.getInstance("DES")
                    .generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            encode = cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }

        return encode;
    }

    /** LocalPushNotification **/
    public void scheduleLocalByDate(int year, int month, int day, int hour,
            int minute, int second, String action, String title,
            String body, String userInfo) {
        // The date form and the interval form both go to the overloaded scheduleLocal; the action
        // string is what cancelLocal matches later.
        this.mLocalPushNotification.scheduleLocal(year, month, day, hour,
                minute, second, action, title, body, userInfo);
    }

    public void scheduleLocalByInterval(int seconds, String action,
            String title, String body, String userInfo) {
        this.mLocalPushNotification.scheduleLocal(seconds, action, title, body,
                userInfo);
    }
    
    public void cancelLocal(String action) {
        this.mLocalPushNotification.cancelLocal(action);
    }
    
    public void cancelAllLocal() {
        this.mLocalPushNotification.cancelAllLocal();
    }
       
    /** Private Methods **/

    private void setupBackGround() {

        InputStream s = null;
        Drawable d = null;
        try {
            AssetManager asset = this.mMainActivity.getAssets();
            try {
                s = asset.open("res/logo/bg.png");
                d = Drawable.createFromStream(s, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // The stream is closed in finally so it is released whether or not decoding threw.
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        if (d != null) {
            this.mBackGround = new ImageView(this.mMainActivity);
            this.mBackGround.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            this.mBackGround.setImageDrawable(d);
            this.mBackGround.setScaleType(ScaleType.FIT_XY);

            this.mGameFrame.addView(this.mBackGround);
        }

    }

    /**
     * Releases any held lock first so at most one lock is held; failures, such as a
     * SecurityException when the WAKE_LOCK permission is missing, are swallowed and leave no lock
     * held.
     */
    private void enableDimWakeLock() {
        this.disableDimWakeLock();

        try {
            this.mPowerManager = (PowerManager) this.mMainActivity.getSystemService(Context.POWER_SERVICE);
   
            this.mWakeLock = this.mPowerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK, 
                        this.mMainActivity.getPackageName());
            this.mWakeLock.acquire();

        } catch (Exception e) {
            
        }
    }

    private void disableDimWakeLock() {
        if (this.mWakeLock != null) {
            try {
                this.mWakeLock.release();
                // Cleared after release so a repeated disable does nothing, since releasing a
                // released wake lock throws.
                this.mWakeLock = null;
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Reads an XML resource from the classpath and applies its sections in order: properties go to
     * native code, httpbatches to the file loader, hosts to the http hub's table, and cookies to
     * new domains. A missing resource returns quietly, and any exception abandons the remaining
     * sections.
     */
    private void readConfig(String configResName) {

        try {
            InputStream s = JNIApp.class.getResourceAsStream(configResName);
            if (s == null) {
                return;
            }
            XMLElement root = XMLElement.parseStream(s, "UTF-8");
            s.close();

            XMLElement deviceNode = root.findNode("properties");
            if (deviceNode != null) {
                for (Enumeration<String> e = deviceNode.enumerateAttributeNames(); e
                        .hasMoreElements();) {
                    String name = e.nextElement();
                    String val = deviceNode.getStringAttribute(name);
                    this.nativeAddProperty(name, val);
                    // Besides going to native code, the dktpath property also sets the file
                    // loader's mDKTPath.
                    if (name.compareTo("dktpath") == 0) {
                        this.mFileLoader.mDKTPath = val;
                    }
                }
            }

            XMLElement httpbatchesNode = root.findNode("httpbatches");
            if (httpbatchesNode != null) {
                for (Enumeration<XMLElement> e = httpbatchesNode
                        .enumerateChildren(); e.hasMoreElements();) {
                    XMLElement batch = e.nextElement();
                    String mask = batch.getStringAttribute("mask");
                    String url = batch.getStringAttribute("url");
                    // Each child of httpbatches supplies a mask and url pair, passed on exactly as
                    // setHttpBatch would be called from native code.
                    this.mFileLoader.setHttpBatch(mask, url);
                }
            }

            XMLElement hostsNode = root.findNode("hosts");
            if (hostsNode != null) {
                for (Enumeration<XMLElement> e = hostsNode.enumerateChildren(); e
                        .hasMoreElements();) {
                    XMLElement host = e.nextElement();
                    String url = host.getStringAttribute("url");
                    String ip = host.getStringAttribute("ip");
                    // Maps each host url to an ip in the http hub's table; a missing attribute is
                    // passed through as returned by getStringAttribute.
                    this.mHttpHub.htHostTable.put(url, ip);
                }
            }

            File f = new File(this.mFileLoader.mCacheDir, String.format("v%d.dat", this.mVersionCode));
            // Once the marker exists, the cookie section is skipped so cookies set since the first
            // launch of this version are not reseeded.
            if (f.exists()) {
                return;
            }
            
            XMLElement cookiesNode = root.findNode("cookies");
            if (cookiesNode != null) {
                for (Enumeration<XMLElement> e = cookiesNode.enumerateChildren(); e
                        .hasMoreElements();) {
                    XMLElement cookie = e.nextElement();
                    // The element name becomes the domain name, and each attribute becomes a
                    // cookie on that domain with that name and value.
                    JNIDomain domain = (JNIDomain) this.createDomain(cookie
                            .getName());
                    for (Enumeration<String> a = cookie
                            .enumerateAttributeNames(); a.hasMoreElements();) {
                        String name = a.nextElement();
                        String value = cookie.getStringAttribute(name);
                        domain.setCookie(name, value, 0, false);
                    }

                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Makes two passes over the bundled /com/cache.zip: the first counts the file entries to size
     * the progress dialog, the second writes each entry under the cache dir and reports progress.
     * The marker file is created only after both passes finish, and any exception leaves it absent
     * so extraction is tried again on the next launch.
     */
    private void extractCacheFile() {

        File cacheVersion = new File(this.mFileLoader.mCacheDir, String.format("v%d.dat", this.mVersionCode));
        boolean fail = false;
        if (!cacheVersion.exists()) {

            try {

                // Message 0 shows the background and the preparing dialog while the entries are
                // counted.
                this.extractfile.sendEmptyMessage(0);

                InputStream s = JNIApp.class
                        .getResourceAsStream("/com/cache.zip");
                ZipInputStream zipStream;
                ZipEntry zEntry;
                int count = 0;
                if (s != null) {
                    zipStream = new ZipInputStream(s);
                    while ((zEntry = zipStream.getNextEntry()) != null) {
                        if (zEntry.isDirectory()) {
                            continue;
                        }
                        // Directory entries are not counted, so a zip with 3 files and 2
                        // directories gives a total of 3, matching the count of messages sent in
                        // the second pass.
                        count++;

                    }
                    zipStream.close();
                    s.close();
                }
                // Dismisses the preparing dialog, then opens the extracting dialog with the
                // counted total as its size.
                this.extractfile.sendEmptyMessage(3);
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = count;
                this.extractfile.sendMessage(msg);
                count = 0;
                // A ZipInputStream cannot rewind, so the resource is opened a second time for
                // extraction.
                s = JNIApp.class.getResourceAsStream("/com/cache.zip");
                byte result[];
                int size;

                if (s != null) {
                    result = new byte[1024];
                    zipStream = new ZipInputStream(s);

                    String name;
                    File f;
                    FileOutputStream output;
                    while ((zEntry = zipStream.getNextEntry()) != null) {
                        name = zEntry.getName();
                        // Entry names are resolved against the cache dir; FileOutputStream does
                        // not create missing parent directories, so a file entry whose directory
                        // has not been created yet throws and marks the run as failed.
                        f = new File(this.mFileLoader.mCacheDir, name);
                        if (zEntry.isDirectory()) {
                            if (!f.exists())
                                f.mkdirs();
                            continue;
                        } else {
                            // An existing file is deleted first so each extraction replaces it
                            // completely.
                            if (f.exists())
                                f.delete();
                        }
                        output = new FileOutputStream(f);
                        // Copies in 1024-byte chunks; read returns -1 at the end of the current
                        // entry, not of the whole zip.
                        for (size = zipStream.read(result, 0, 1024); size > -1; size = zipStream
                                .read(result, 0, 1024)) {
                            output.write(result, 0, size);
                        }
                        output.close();

                        msg = new Message();
                        msg.what = 2;
                        count++;
                        // arg1 carries the running number of files written, ending at the total
                        // counted in the first pass.
                        msg.arg1 = count;
                        this.extractfile.sendMessage(msg);

                    }
                    zipStream.close();
                    s.close();
                }

                // Also reached when the zip resource is absent, in which case the marker is
                // created with nothing extracted.
                cacheVersion.createNewFile();
            } catch (Exception e) {
                fail = true;
            }

            // Sent on both success and failure, so the dialog and the background are removed
            // either way.
            this.extractfile.sendEmptyMessage(3);
            this.extractfile.sendEmptyMessage(4);

        }

        // fail can only be set on a run that had no marker; the alert uses the config's
        // ExtractError text when present, and exitApp then ends the app on the next update.
        if (fail) {
            String desc = this.getProperty("ExtractError");
            if (desc != null) {
                this.mDialog.alert(desc);
            } else {
                this.mDialog
                        .alert("Extracting failed, please release some storage space and try again.");
            }
            this.exitApp();
        }

    }
}
