/*
 * Full-screen WebView that loads the URL passed in the "url" extra, with JavaScript enabled, and
 * closes itself when there is no URL.
 */
package com.synoria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synoria.my.chinese.R;

public class WebpageActivity extends Activity
{
    private WebView webView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.webview);
	    webView = (WebView) findViewById(R.id.word_web_view);
	    Intent intent  = getIntent();
	    
	    if(intent != null)
	    {
	        String url = intent.getStringExtra("url");
	        if(url != null)
	        {
	            WebSettings set = webView.getSettings();
	            set.setJavaScriptEnabled(true);
	            // A plain WebViewClient keeps link navigation inside this WebView.
	            webView.setWebViewClient(new WebViewClient());
	            webView.loadUrl(url);
	            return;
	        }
	    }

        finish();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	boolean done = false;
        // Back steps through the page history first; only when there is none does the default
        // handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(webView.canGoBack())
            {
        	webView.goBack();
        	done = true;
            }
        }

        if(!done)
            done = super.onKeyDown(keyCode, event);

        return done;
    }
}
