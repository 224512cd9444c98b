package com.zennobex.android.jgxcore;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView whose renderer also hears, on the GL thread, that the surface is going away.
 */
public class MyGLSurfaceView extends GLSurfaceView
{
    public interface Renderer extends GLSurfaceView.Renderer
    {
        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer mRenderer = null;

    public MyGLSurfaceView(Context context)
    {
        super(context);
    }

    public void setRenderer(Renderer renderer)
    {
        mRenderer = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Queued before the surface is released, so the renderer runs while the GL thread still
        // holds it.
        queueEvent(new Runnable()
        {
            public void run()
            {
                mRenderer.onSurfaceDestroyed(null);
            }
        });
        super.surfaceDestroyed(holder);
    }
}
