/*
 * Plays one music track through MediaPlayer, either from a packaged asset under "res/" or from a
 * cached download whose audio follows a fixed header. A loop count decides how many times
 * onCompletion restarts the track. The end of play is recorded in a flag that checkDone turns into
 * the native callback. Volume uses a 0–256 scale that is kept across pause and resume.
 */
package com.zennobex.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener {

	private JNIApp mMainApp = null;

	private MediaPlayer mMediaPlayer = null;
	private String mURL = "";
	/**
	 * 256 maps to full volume, 1.0f.
	 */
	private int mVolume = 256;
	private boolean mPlayDone = false;
	/**
	 * A negative count loops through MediaPlayer. Otherwise, each completion decrements the count
	 * and replays while it stays at 0 or more: a count of 1 plays twice and a count of 0 plays
	 * once.
	 */
	private int mLoopCount = 1;

	public JNIMusicPlayer(JNIApp app) {
		mMainApp = app;
	}

	public void onPause() {
		try {
			if (mMediaPlayer != null) {
				// onPause mutes the track without pausing it, and mVolume is untouched so onResume
				// can restore it.
				mMediaPlayer.setVolume(0, 0);
			}
		} catch (Exception e) {
		}
	}

	public void onResume() {
		setVolume(mVolume);
	}

	public int play(String url, int loop) {
		// One track at a time: the one loaded before is released.
		stop();
		mURL = url;
		mLoopCount = loop;

		if (mURL.startsWith("dkt://")) {
			if (mMainApp.mFileLoader.mDKTPath != null) {
				url = mMainApp.mFileLoader.mDKTPath
						+ url.substring(6);
			} else {
				url = "res://" + url.substring(6);
			}
		}

		if (url.startsWith("res://")) {
			String fileName = url.substring(6);
			// Query, ';' and '#' suffixes are cut in that order, so "bgm.ogg?v=2" opens asset
			// "res/bgm.ogg".
			int stopPos = fileName.indexOf("?");
			if (stopPos >= 0) {
				fileName = fileName.substring(0, stopPos);
			}

			stopPos = fileName.indexOf(";");
			if (stopPos >= 0) {
				fileName = fileName.substring(0, stopPos);
			}

			stopPos = fileName.indexOf("#");
			if (stopPos >= 0) {
				fileName = fileName.substring(0, stopPos);
			}

			try {
				AssetFileDescriptor afd = mMainApp.mAssetManager.openFd("res/"
						+ fileName);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd
						.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource returns.
				afd.close();
				mMediaPlayer.prepare();

				if (mLoopCount < 0) {
					mMediaPlayer.setLooping(true);
				}
				setVolume(mVolume);
				mMediaPlayer.start();
			} catch (Exception e) {
				stop();
				return 1;
			}
		} else {
			// With no cache directory or an unreadable file, nothing plays and 0 is still
			// returned.
			if (mMainApp.mFileLoader.mCacheDir != null) {
				FileInputStream fis = null;
				DataInputStream dis = null;
				try {
					String file = TextKit.getURLCacheName(url,
							mMainApp.mFileLoader.mAppCache);
					file = String.format("%02d/%s", TextKit.getCacheSlotNum(url),
							file);

					File cacheFile = new File(mMainApp.mFileLoader.mCacheDir, file);
					if (cacheFile.canRead()) {
						fis = new FileInputStream(cacheFile);
						dis = new DataInputStream(fis);

						// The header is two UTF strings, two longs and an int. If 1000 bytes are
						// available before it and 940 after, the audio starts at offset 60 with
						// length 940.
						int availableBefore = dis.available();
						dis.readUTF();
						dis.readUTF();
						dis.readLong();
						dis.readLong();
						dis.readInt();
						int availableAfter = dis.available();
						int start = availableBefore - availableAfter;
						int length = availableAfter;

						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.reset();
						mMediaPlayer.setOnCompletionListener(this);
						mMediaPlayer.setDataSource(fis.getFD(), start, length);
						mMediaPlayer.prepare();

						if (mLoopCount < 0) {
							mMediaPlayer.setLooping(true);
						}
						setVolume(mVolume);
						mMediaPlayer.start();
					}
				} catch (Exception e) {
					stop();
					return 1;
				} finally {
					try {
						dis.close();
					} catch (Exception e) {
					}
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
		}
		// Returns 0 when playback started or nothing was found, and 1 on failure.
		return 0;
	}

	public void stop() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();				
			}
		} catch (Exception e) {
		}
		
		// Release has its own try so it still runs if stop or reset throws.
		try{
			if(mMediaPlayer!=null){
				mMediaPlayer.release();				
			}
		}catch(Exception e){			
		}
		
		mMediaPlayer=null;
	}

	public void pause() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
			}
		} catch (Exception e) {
		}
	}

	public void resume() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	public void setVolume(int level) {
		try {
			mVolume = level;
			// For example, a level of 128 gives 0.5 for both channels.
			float vol = (float) level / 256;
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(vol, vol);
			}
		} catch (Exception e) {
		}
	}

	public void checkDone() {
		if (mPlayDone == true) {
			// The native call runs on the thread that calls checkDone, not on the completion
			// callback.
			nativeMusicPlayDone(mURL);
			mPlayDone = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end of a finite count, the player is released and the flag is set for checkDone.
		mLoopCount--;
		if (mLoopCount < 0) {
			mPlayDone = true;
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} else {
			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				}
			} catch (Exception e) {
				mPlayDone = true;
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
	}

	private native void nativeMusicPlayDone(String url);
}
