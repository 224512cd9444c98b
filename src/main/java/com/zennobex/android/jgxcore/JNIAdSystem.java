/*
 * Manages a gray "AD" TextView banner across the bottom of the app's main layout: initAd creates
 * it hidden, showAd and hideAd toggle it, and freeAd removes it.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The ad slot at the bottom of the main layout. No ad network is linked, so the slot holds a plain
 * placeholder banner.
 */
public class JNIAdSystem
{
	private JNIApp mMainApp = null;
	private TextView mBanner = null;
	private int mAdType = 0;

	public JNIAdSystem(JNIApp mainApp)
	{
		mMainApp = mainApp;
	}

	public void initAd()
	{
		// Repeat calls keep the existing banner.
		if (mBanner != null)
			return;
		mBanner = new TextView(mMainApp.mMainActivity);
		mBanner.setText("AD");
		mBanner.setGravity(Gravity.CENTER);
		mBanner.setTextColor(Color.WHITE);
		mBanner.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 50);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mBanner.setLayoutParams(lp);
		mBanner.setVisibility(View.GONE);
		mMainApp.mMainLayout.addView(mBanner);
	}

	public void setAdType(int type)
	{
		mAdType = type;
	}

	public void showAd(int type)
	{
		// Before initAd only the type is recorded.
		mAdType = type;
		if (mBanner != null)
		{
			mBanner.setVisibility(View.VISIBLE);
			// Raising it keeps it above views added to the layout after initAd.
			mBanner.bringToFront();
		}
	}

	public void hideAd()
	{
		if (mBanner != null)
			mBanner.setVisibility(View.GONE);
	}

	public void freeAd()
	{
		if (mBanner != null)
		{
			mMainApp.mMainLayout.removeView(mBanner);
			// Clearing it lets initAd build a new banner.
			mBanner = null;
		}
	}
}
