/*
 * Shows the page named by the intent's "url" extra in a WebView with JavaScript, DOM storage and
 * cookies, including third-party ones, turned on. When a page opens a new window, a single popup
 * WebView is laid over the content. The popup closes and the main page reloads once a facebook.com
 * page that looks like a finished login loads. Links stay in the app only for chosen paths of the
 * app's site and for facebook.com; other links open in an external app.
 */
package cc.garlaro.garlaro11;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class WebviewActivity extends AppCompatActivity {
    private Context appContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        appContext = getApplicationContext();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Without a url, the layout shows but no WebView is set up and no back handler is added,
        // so back uses the default behaviour.
        if (url == null)
            return;
        Log.d("Hello", "wv on created:" + url);

        cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);

        mWebView = findViewById(R.id.webViewContent);
        mPopupContainer = findViewById(R.id.wvpContainer);

        if (mWebView != null) {
            // Lets frames from other domains, such as the facebook.com pages handled below, set
            // cookies in this view.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//启用或禁用JavaScript使用打开新的窗口。
            // Needed together with the line above so that window.open reaches
            // ChromeClient.onCreateWindow instead of loading in place.
            webSettings.setSupportMultipleWindows(true);
            mWebView.setWebViewClient(new PageClient());
            mWebView.setWebChromeClient(new ChromeClient());
            mWebView.loadUrl(url);
        }

        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes to the previous page only while the WebView has focus and history;
                // otherwise the activity closes.
                if (mWebView.isFocused() && mWebView.canGoBack()) {
                    mWebView.goBack(); // or other WebView action
                    return;
                }
                WebviewActivity.this.finish();
            }
        });
    }

    private WebView mWebView = null;

    /**
     * The single popup window, or null when none is shown; it sits inside mPopupContainer.
     */
    private WebView mWebviewPop;

    private FrameLayout mPopupContainer;

    CookieManager cookieManager;

    /**
     * Matches the domain itself or any subdomain on a dot boundary, ignoring case:
     * "M.Facebook.com" matches "facebook.com", but "notfacebook.com" does not. An empty domain
     * never matches.
     */
    private static boolean isHostOf(String host, String domain) {
        if (host == null || domain == null || domain.isEmpty())
            return false;
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        return h.equals(d) || h.endsWith("." + d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_with_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_menu1) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    class ChromeClient extends WebChromeClient{

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d("Hello", "ChromeClient OpenNew:"+view.getUrl() );
            // A popup still shown is closed first, as only one is kept.
            if (mWebviewPop != null) {
                mPopupContainer.removeView(mWebviewPop);
                mWebviewPop.destroy();
            }
            // Built on the application context rather than the activity; the popup gets JavaScript
            // but not the main view's DOM storage or window settings.
            mWebviewPop = new WebView( appContext );
            cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            // Sharing PageClient gives the popup the same link routing and login detection as the
            // main view.
            mWebviewPop.setWebViewClient(new PageClient());
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mPopupContainer.addView(mWebviewPop);

            // Passing the new view through the transport and sending the message completes the
            // window creation; returning true tells the WebView a window was supplied.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only logs, so a window.close from the popup leaves it on screen until login
            // detection or an outside link removes it.
            Log.d("Hello", "called");
        }
    }




    private class PageClient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("Hello", "page finished:" + url);
            String host = Uri.parse(url).getHost();

            // Login counts as done when a page on facebook.com or a subdomain loads with
            // "ret=login", "access_token=" or "oauth/read" anywhere in its url, in either the
            // popup or the main view.
            if (host != null &&
                    isHostOf(host, "facebook.com") &&
                    (url.contains("ret=login")||url.contains("access_token=")||url.contains("oauth/read"))
                ) {

                if (mWebviewPop != null) {
                    Log.d("Hello", "login or get access token succefully, try to close mWebviewPop and let mWebView to reload");
                    mWebviewPop.setVisibility(View.GONE);
                    mPopupContainer.removeView(mWebviewPop);
                    mWebviewPop.destroy();
                    mWebviewPop = null;

                    // Reloading lets the main page pick up the session cookies the popup login
                    // just set in the shared CookieManager.
                    mWebView.reload();
                }

            }
            else {
                super.onPageFinished(view, url);
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("Hello", "onReceivedSslError");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();

            // A url without a host or path, such as about:blank, loads in the WebView unchanged.
            if(host == null || path == null)
                return false;

            Log.d("Hello", "wv override loading url:"+url+","+path);

            // On the site named by R.string.website, only these paths stay inside. "/user/7" and
            // "/map/connect/preview/1" match by prefix, while "/map" and "/map/" must match
            // exactly, so "/maps" goes outside.
            if ( isHostOf(host, getString(R.string.website)) &&
                    (
                        path.startsWith("/user/") ||
                        path.startsWith("/profile.php") ||
                        path.equals("/map") ||
                        path.equals("/map/") ||
                        path.startsWith("/map/connect/preview")
                    )) {
                return false;
            }
            else if (isHostOf(host, "facebook.com"))
                return false;
            else  {
                Log.d("Hello", "open new activity for outside url:" + url );
                if (mWebviewPop != null) {
                    Log.d("Hello", "close mWebviewPop before leaving");
                    mWebviewPop.setVisibility(View.GONE);
                    mPopupContainer.removeView(mWebviewPop);
                    mWebviewPop.destroy();
                    mWebviewPop = null;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity( intent );
                } catch (ActivityNotFoundException e) {
                    Log.d("Hello", "no app opens " + url);
                }

                return true;
            }

        }


    }

}
