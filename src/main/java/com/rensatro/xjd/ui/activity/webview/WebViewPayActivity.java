/*
 * Behaves exactly as WebViewActivity; only its class name differs.
 */
package com.rensatro.xjd.ui.activity.webview;

public class WebViewPayActivity extends WebViewActivity {
}
