package com.calvotec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvotec.android.R;

/**
 * Stock-market page from the chat server's web side (http://chatservice.example:<port>/stock, port
 * from the system property gloox.http.port, default 18080); stock_loading shows until it has loaded.
 */
public class WeiStockMarket extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weistockmarket);
		final View loading = findViewById(R.id.stock_loading);
		WebView web = (WebView) findViewById(R.id.stockmarket_web);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loading.setVisibility(View.GONE);
			}
		});
		web.loadUrl("http://chatservice.example:" + System.getProperty("gloox.http.port", "18080") + "/stock");
	}
}
