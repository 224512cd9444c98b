package com.zennobex.android.jgxcore;

/**
 * Receives the stages of one JNIHttpStub. JNIHttpHub.Update calls these on the thread that runs
 * the frame loop.
 */
public interface JNIHttpListener
{
	public int OnHttpOpen(JNIHttpStub stub);

	public int OnHttpDone(JNIHttpStub stub);

	public int OnHttpError(JNIHttpStub stub);

	public int OnHttpCancel(JNIHttpStub stub);
}
