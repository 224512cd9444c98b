/*
 * Builds a title-less dialog whose content is a frame holding a full-size WebView, with a centred
 * loading label drawn over it. The WebViewClient shows the label when a page starts and hides it
 * when the page finishes. show() opens the dialog first and only then starts loading the stored
 * URL.
 */
package com.zennobex.android.jgxcore;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dialog with a WebView that loads one URL, showing the loading text while a page loads.
 */
public class WebDialog extends Dialog
{
	private String mURL;
	private WebView mWebView;
	private TextView mLoading;

	public WebDialog(Context context, String url, String loadingText)
	{
		super(context);
		mURL = url;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout content = new FrameLayout(context);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The client's callbacks use mLoading, which is assigned a few lines below. This works
		// because the callbacks fire only once loading starts in show(), and by then the
		// constructor has finished.
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				mLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				mLoading.setVisibility(View.GONE);
			}
		});
		content.addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mLoading = new TextView(context);
		mLoading.setText(loadingText);
		content.addView(mLoading, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	@Override
	public void show()
	{
		super.show();
		mWebView.loadUrl(mURL);
	}
}
