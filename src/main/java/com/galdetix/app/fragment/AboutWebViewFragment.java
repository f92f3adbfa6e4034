/*
 * Shows a web page in a WebView that fills the fragment. The page address comes from the
 * EXTRA_ABOUT_URL argument, which callers must supply.
 */
package com.galdetix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdetix.app.R;

public class AboutWebViewFragment extends Fragment
{
	public static final String EXTRA_ABOUT_URL = "com.galdetix.extras.ABOUT_URL";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		WebView webview = (WebView) inflater.inflate(R.layout.home_fragment_about_webview, container, false);
		webview.loadUrl(getArguments().getString(EXTRA_ABOUT_URL));
		// A plain WebViewClient keeps links the user follows inside this WebView instead of
		// handing them to another app.
		webview.setWebViewClient(new WebViewClient());
		return webview;
	}
}
