/*
 * The same screen as WebViewActivity under another class name, with nothing added.
 */
package com.rensatro.xjd.ui.activity.webview;

public class WebViewActivity2 extends WebViewActivity {
}
