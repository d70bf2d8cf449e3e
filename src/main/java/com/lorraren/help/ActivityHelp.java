package com.lorraren.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorraren.R;

/**
 * Shows a help page in a WebView. The URL arrives in the "ActivityHelpURL" extra that newIntent
 * sets.
 */
public class ActivityHelp extends AppCompatActivity {

    private WebView webView;
    private String url;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("ActivityHelpURL");
        }
        // With no extras or an empty URL, nothing loads, no progress dialog appears, and the
        // screen stays blank.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webview_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_help);
        toolbar.setTitle(getResources().getString(R.string.label_help));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history. The activity closes only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadUrl(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Dismisses a dialog left by an earlier call before replacing it, so only one dialog is
        // ever on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(ActivityHelp.this);
        progressDialog.setMessage("Loading...");
        // Back and outside touches cannot close the dialog. The Cancel button is the only way out,
        // and it finishes the whole activity.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        progressDialog.show();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps link navigation inside this WebView. onPageFinished then fires for every
                // page, so its dismiss is guarded.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // onBackPressed is called directly here, so the history check in onKeyDown is skipped.
            // Up leaves the screen even when the page has history.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the URL under the same key that onCreate reads.
     */
    public static Intent newIntent(Context context, String url) {
        Intent intent = new Intent(context, ActivityHelp.class);
        intent.putExtra("ActivityHelpURL", url);
        return intent;
    }
}
