package com.dortavex.moreapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shows the page of a tapped offer, given as the extra "urlToOpen"; its button closes it.
 */
public class WebViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = findViewById(R.id.webView);
		// A tap on the wall puts the entry's app link under this extra.
		webView.loadUrl(getIntent().getStringExtra("urlToOpen"));
		Button button = findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing goes back to the screen that started this one.
				finish();
			}
		});
	}
}
