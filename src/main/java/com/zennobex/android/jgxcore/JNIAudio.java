/*
 * Plays PCM audio that native code fills in, streaming it to an AudioTrack on a thread of its own.
 * Each JNIAudioTrack owns one thread and one track. startDevice replaces the current one by
 * flagging the old one to stop and starting a fresh thread, without waiting for the old thread to
 * end. reset sets the format fields and stops the device, so startDevice must follow a reset
 * before sound plays again. While paused, the track keeps running and is fed silence.
 */
package com.zennobex.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * <p>Description  : Audio Thread</p>
 *
 */
public class JNIAudio
{
    /**
     * As an inner class, its run reads the outer sample rate, stereo flag and buffer size at the
     * moment the thread starts.
     */
    class JNIAudioTrack implements Runnable
    {
        /**
         * Volatile because the caller's thread sets these flags and the audio thread polls them.
         */
        private volatile boolean bRunning        = false;
        private volatile boolean bStopped        = false;
        
        private AudioTrack mAudioTrack  = null;
        
        private volatile boolean bPaused         = false;
        
        public void onResume()
        {
            bPaused = false;
        }
        
        public void onPause()
        {
            bPaused = true;
        }
        
        public void startDevice()
        {
            bStopped = false;
            
            // 启动音频设备线程
            Thread audioThread = new Thread(this);
            // Every call starts another thread on the same object; the outer class creates a new
            // track object for each start.
            audioThread.start();
        }
        
        public void stopDevice()
        {
            bStopped = true;
            // Returns at once; the audio thread sees the flags after its current write, then stops
            // and releases the track.
            bRunning = false;
        }

        public void run()
        {
            // Handles stopDevice being called before the new thread got to run.
            if (bStopped) return;
            
            // Use four buffers
            byte[][] audioBuffer        = new byte[4][iBufSize];
            // Silent PCM fed while paused
            byte[] audioPaused          = new byte[iBufSize];
            
            // The track's internal buffer is the platform minimum for this format, while each
            // write is iBufSize bytes.
            int iMinBufferSize  = AudioTrack.getMinBufferSize(iSampleRate, 
                    1 == iIsStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT);
            
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
                    iSampleRate, 
                    1 == iIsStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT, 
                    iMinBufferSize, 
                    AudioTrack.MODE_STREAM);
            
            try
            {
                // If play or the volume call throws, the track is released and the thread ends
                // without ever setting bRunning.
                mAudioTrack.play();
                // 设置最大音量
                mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), 
                        AudioTrack.getMaxVolume());
            }
            catch(Exception e)
            {
                try
                {
                    mAudioTrack.release();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                
                mAudioTrack = null;
                
                return;
            }
            
            bRunning = true;
            int cnt = 0;
            byte[] buffer;
            
            // bStopped also ends the loop when stopDevice ran while the track was being opened.
            while (bRunning && !bStopped)
            {
                // While paused, nativeCopyBuffer is not called and the position in the four-buffer
                // ring stays put.
                buffer = audioPaused;
                if (!bPaused)
                {
                    // 获取音频数据
                    buffer = audioBuffer[cnt];
                    // In stream mode, write blocks until the data is queued, which paces this loop
                    // to the playback rate.
                    nativeCopyBuffer(buffer);
                    ++cnt;
                    // Cycles through the buffers as 0, 1, 2, 3, then back to 0.
                    cnt %= 4;
                }

                // 输出音频数据
                mAudioTrack.write(buffer, 0, buffer.length);
            }

            try
            {
                // stop and release each catch their own exceptions, so release still runs if stop
                // fails.
                mAudioTrack.stop();
            }
            catch (Exception e)
            {

            }

            try
            {
                mAudioTrack.release();
            }
            catch (Exception e)
            {

            }

            mAudioTrack = null;
        }

    }
    
    private JNIAudioTrack mCurAudioTrack    = null;
    /** NDK上层设置 */
    private int iSampleRate                 = 8000;
    private int iSamplePerBuffer            = 200;
    private int iIsStereo                   = 1;
    /**
     * Bytes per buffer are samples times channels times 2 bytes per 16-bit sample, so the defaults
     * give 200 × 2 × 2 = 800; an iIsStereo of 1 means two channels and 0 means one.
     */
    private int iBufSize                    = iSamplePerBuffer
                                                * (iIsStereo + 1)
                                                * 2;
    
    // 交给NDK来赋值
    private native void nativeCopyBuffer(byte[] iBuf);

    public void onResume()
    {
        // A new track always starts unpaused, so a pause made before startDevice is not carried
        // over.
        if (null != mCurAudioTrack) mCurAudioTrack.onResume();
    }
    
    public void onPause()
    {
        if (null != mCurAudioTrack) mCurAudioTrack.onPause();        
    }

    public void startDevice()
    {
        // 关闭已有的音频设备
        if (null != mCurAudioTrack) mCurAudioTrack.stopDevice();
        
        // 初始化并开启输出音频设备
        mCurAudioTrack = new JNIAudioTrack();
        mCurAudioTrack.startDevice();
    }
    
    public void stopDevice()
    {
        // 关闭已有的音频设备
        if (null != mCurAudioTrack) mCurAudioTrack.stopDevice();
        
        // From here on, the pause and resume calls do nothing until startDevice runs.
        mCurAudioTrack = null;
    }

    public void reset(int sampleRate, int samplePerBuffer, int isStereo)
    {
        stopDevice();
        
        iSampleRate     = sampleRate;
        iSamplePerBuffer= samplePerBuffer;
        iIsStereo       = isStereo;
        // Only stored here: the old thread has already been told to stop, and the next startDevice
        // uses these values.
        iBufSize        = iSamplePerBuffer * (iIsStereo + 1) * 2;
    }
}
