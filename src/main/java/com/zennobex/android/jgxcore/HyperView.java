/*
 * An OpenGL view that is also its own renderer. It forwards touches to the app object, and on each
 * frame runs the app's update and draw, then sleeps to hold a fixed frame period. Each surface
 * change initializes the app and resumes its EGL state. When the app was already initialized, a
 * progress dialog is shown and then dismissed around that work through a handler.
 */
package com.zennobex.android.jgxcore;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <p>Title : HyperView</p>
 * <p>Description : OpenGL渲染视图，驱动逻辑更新与绘制</p>
 * 
 */
public class HyperView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer
{
    /** 主应用 */
    private JNIApp mMainApp;
    
    // 横竖屏切换标记，切换后要重设Surface后才能正常Update
    private boolean bWaitingRotateDone  = false;
    
    // 精确定时器
    private long mTimer         = 0;
    /**
     * Milliseconds still to wait in the current frame; this is negative when a frame ran over its
     * period.
     */
    private long mNeedSleep     = 0;
    /**
     * The default of 33 ms gives about 30 frames per second.
     */
    private int mSleep          = 33; // 单位毫秒
    
    /**
     * <p>Constructor : </p>
     * <p>Description : 构造函数</p>
     * @param	mainApp	主应用
     */
    public HyperView(JNIApp mainApp)
    {
        super(mainApp.mMainActivity);
        
        mMainApp    = mainApp;
        
        setRenderer(this);
        setFocusable(true);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mMainApp.onTouchEvent(event);
    }
    
    @Override
    public void onDrawFrame(GL10 gl)
    {
        // After onOrientationChanged, frames are drawn but not updated until onSurfaceChanged
        // clears the flag.
        if (!bWaitingRotateDone) mMainApp.update();
        
        mMainApp.draw();
        
        // 设置定时器
        mNeedSleep = mSleep + mTimer - System.currentTimeMillis();
        // Example: with mSleep 33, if the last frame ended at 1000 and this one gets here at 1020,
        // it sleeps 13 ms; if it gets here at 1040 the value is negative and no sleep happens.
        if (0 < mNeedSleep)
        {
            try
            {
                Thread.sleep(mNeedSleep);
            }
            catch (InterruptedException e)
            {
            }
        }
        // Taken after the sleep, so the period runs from the end of one frame to the end of the
        // next.
        mTimer = System.currentTimeMillis();
    }
    
    /**
     * Created along with the view, so its messages run on the thread that built the view rather
     * than the GL thread calling onSurfaceChanged; message 1 shows the dialog and 2 dismisses it.
     */
    private Handler mOnResume = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                {
                    String value = mMainApp.getProperty("LoadingGame");
    
                    if (null != value)
                    {
                        mMainApp.mDialog.showProgressDialog(value, -1);
                    }
                    else
                    {
                        mMainApp.mDialog.showProgressDialog("Loading game, please wait...", -1);
                    }
                    break;
                }
                case 2:
                {
                    mMainApp.mDialog.dismissProgressDialog();
                }
                
            }
        }
    };
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Read before initApp, so the dialog appears only when the app was already initialized
        // before this surface change, not on the first one.
        boolean bInited = mMainApp.bInited;
        mMainApp.initApp(width, height);
        
        if (bInited) mOnResume.sendEmptyMessage(1);
        mMainApp.onEGLResume();
        if (bInited) mOnResume.sendEmptyMessage(2);
        bWaitingRotateDone = false;
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        mTimer = System.currentTimeMillis();
    }
    
    @Override
    public void onSurfaceDestroyed(GL10 gl)
    {
        mMainApp.onEGLPause();
    }
    
    // 方向发生变更，等待surfaceChanged之后才修正临时参数
    public void onOrientationChanged()
    {
        bWaitingRotateDone = true;
    }
    
    public void setUpdateSpeed(int speed)
    {
        // Negative speeds are clamped to 0, which turns the sleep off.
        mSleep = Math.max(0, speed);
    }
}
