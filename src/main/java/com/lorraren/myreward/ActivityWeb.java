/*
 * Shows the web page whose URL arrives in the "validUserBlog" extra, inside an embedded browser
 * with JavaScript on. onCreate sets up the toolbar and loads the page only when a URL is present.
 * loadPage shows a modal progress dialog that the WebViewClient dismisses when a page finishes,
 * and whose Cancel button closes the screen. Links open in the same view, and the back key steps
 * back through its history before leaving the activity.
 */
package com.lorraren.myreward;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorraren.R;

public class ActivityWeb extends AppCompatActivity {

	private WebView webView;
	private ProgressDialog progressDialog;
	private String blogUrl="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_web);
		webView = (WebView) findViewById(R.id.wv_promotional_offer);
		setupToolbar();
		final Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			blogUrl = bundle.getString("validUserBlog");
		}
		// With no extras or an empty URL, nothing is loaded and no progress dialog appears.
		if(!TextUtils.isEmpty(blogUrl)){
			loadPage(blogUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// having this condition, we are checking, if webview can go back(previous page), and back button is pressed/clicked.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

			// if conditions matched then webview will go back.
			webView.goBack();
			// Returning true consumes the back key so the activity stays open while earlier pages
			// remain.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set up toolbar
	 */
	private void setupToolbar()
	{
		final Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_deal_detail);
		toolbar.setTitle(getString(R.string.app_name));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	private void loadPage(String blogUrl) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		//If there is existing progress bar, dismiss it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);

		// Begin the loading.
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the whole screen rather than stopping the load.
				finish();
			}
		});
		progressDialog.show();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this view
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Fires for every finished page; after the first dismissal, later calls find the
				// dialog hidden and do nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});


		// Load the webpage.
		webView.loadUrl(blogUrl);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
