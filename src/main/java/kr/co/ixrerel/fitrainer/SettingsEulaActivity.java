/*
 * Opens one web page inside the app, with the page and the title both taken from the launching
 * intent.
 */
package kr.co.ixrerel.fitrainer;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of extra "url" under the title of extra "title" (a string resource id).
 */
public class SettingsEulaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_eula);

		initListeners();
		setTitle(getIntent().getIntExtra("title", 0));

		WebView webView = (WebView) findViewById(R.id.settings_eula_webview);
		// Without a client, a redirect would leave the app for the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
