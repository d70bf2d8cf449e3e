package com.lorraren.myreward;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorraren.R;

/**
 * Shows a deal's statistics, the HTML passed in the "statisticshtml" extra.
 */
public class OfferStatisticsHtml extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_web);
		Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_deal_detail);
		toolbar.setTitle(getString(R.string.app_name));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		String html = getIntent().getStringExtra("statisticshtml");
		WebView webView = (WebView) findViewById(R.id.wv_promotional_offer);
		webView.loadDataWithBaseURL(null, html != null ? html : "", "text/html", "UTF-8", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
