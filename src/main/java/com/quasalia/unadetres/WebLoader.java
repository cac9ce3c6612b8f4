/*
 * Entry activity that, on creation, schedules NotyPub's reminder, records the current time under
 * notyinit in shareprefs, and fills the screen with a WebView that loads either the start intent's
 * data URI or the home page built from app_domain.
 */
package com.quasalia.unadetres;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The entry screen: shows the link it was started with, else the site's home page.
 */
public class WebLoader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the app arms the alarm and starts the weekly reminder's wait.
        NotyPub.scheduleReminder(this);
        // The pattern and US locale match what NotyPubTest parses back from notyinit, for example
        // 2026/12/14 12:00:00, and the reminder's week is counted from this value.
        String nowtime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        getSharedPreferences("shareprefs", MODE_PRIVATE).edit().putString("notyinit", nowtime).apply();
        WebView webView = new WebView(this);
        // Pages and their redirects stay in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Uri link = getIntent().getData();
        webView.loadUrl(link != null ? link.toString() : "https://" + getString(R.string.app_domain) + "/");
    }

}
