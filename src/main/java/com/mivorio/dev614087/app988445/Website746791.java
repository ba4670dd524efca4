/*
 * Hosts a WebView that shows one of three things: a bundled asset page named by an intent extra,
 * restored saved state, or a URL from a string resource. PageViewClient routes navigations. App
 * links and tel, sms, mailto, geo, market and vnd.youtube links go to other apps through intents,
 * and when externalHandling is set, non-local links open outside the WebView. currentUrl and
 * lastUrl track the page used for retry, refresh and replay. A load error on the current page
 * swaps in about:blank and offers a retry dialog while the activity is resumed. PageChromeClient
 * parks geolocation prompts in geoCallback and geoOrigin until onRequestPermissionsResult delivers
 * the runtime permission outcome under request code 1.
 */
package com.mivorio.dev614087.app988445;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website746791 extends MivorioActivity {
    /**
     * Both permissions are requested together under code 1, and a prompt is allowed at once only
     * when both are already granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    WebView webView;
    /**
     * The last non-blank page that started loading. Retry and refresh reload it, and only errors
     * whose URL equals it trigger the error dialog.
     */
    private String currentUrl;

    /**
     * True between onResume and onPause. It keeps the error dialog from opening while the activity
     * is in the background.
     */
    private boolean resumed;
    
    /**
     * -1 means not yet read. onCreate fills it once from ThemeUtils.
     */
    int appTheme = -1;

    MenuItem refreshItem;

    private static ThemeChecker themeChecker = new ThemeChecker();

    private int pendingRequestCode = -1;
    /**
     * When true, handleUrl opens non-local links outside the WebView. sms and smsto links then
     * take that path instead of their own intent branch.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu start the
     * loading indicator if the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Nothing in this class sets it true, so geolocation stays off in settings and every prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives all zoom-related WebView settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    // pending geolocation permission request
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * The callback and origin are set together and cleared together. Non-null values mean a page
     * prompt is still waiting for an answer.
     */
    private String geoOrigin = null;

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Always approves the request, granting twice the size the page estimated. For
            // example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website746791.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website746791.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A false third argument means the decision is not retained, so the page will
                    // prompt again on later requests.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so the dialog listeners or onRequestPermissionsResult can answer this
                    // prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When neither permission needs a rationale, the system is asked right away.
                    // Otherwise a dialog explains first and asks only if the user confirms.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website746791.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website746791.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website746791.this,
                                locationPermissions, 1);
                    } else {
                        String requestText = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website746791.this,
                                                locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation denies the page without asking
                                        // the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog by back press or an outside touch counts
                                // as a refusal.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website746791.this).setMessage(requestText)
                                .setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create()
                                .show();
                    }
                }
            } else
                callback.invoke(origin, false, false);
        }
    }

    private final class PageViewClient extends WebViewClient {

        /**
         * The URL most recently handled, launched or passed through. The about:blank branch of
         * handleUrl replays it.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the page in currentUrl shows the dialog. For example, with
            // currentUrl set to a page, a failing image URL on that page is ignored.
            boolean shouldShow = false;
            if (currentUrl != null) {
                shouldShow = currentUrl.equals(failingUrl);
            }

            if (shouldShow) {
                // Replaces the error page with a blank one. onPageStarted keeps about:blank out of
                // currentUrl, so the failed URL survives for retry.
                view.loadUrl("about:blank");

                // The dialog needs a live, visible activity, so it is skipped while paused or
                // finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website746791.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still holds the failed page.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Older callback signature. Both overloads funnel into handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError error) {
            // This overload also reports subresource failures. The URL comparison in
            // handleLoadError filters them out.
            handleLoadError(view, req.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload. It shares all scheme routing with the string version.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean handled = false;
            // A null or empty URL is swallowed: it is recorded as lastUrl and reported handled, so
            // the WebView loads nothing.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                handled = handleUrl(view, uri);
            } else {
                lastUrl = url;
                handled = true;
            }
                
            return handled;
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            // about:blank is the error placeholder. Keeping it out of currentUrl preserves the
            // real page for retry and refresh.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            // Expands the refresh item's action view as a loading indicator, and onPageFinished
            // collapses it.
            refreshMenuItem();
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies to persistent storage after every finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clears the entire back stack when the blank placeholder finishes, so back
                // navigation cannot return to it or to the failed page.
                view.clearHistory();
            }
        }
        
        /**
         * lastUrl is recorded before launching, even if the launch fails. Any exception shows a
         * toast and returns false, and callers ignore the result.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = LinkUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            
            return true;
        }
        
        /**
         * Like launchIntentForUri, but it builds a plain action Intent. A resourceId of 0
         * suppresses the failure toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int resourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (resourceId != 0)
                    Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed whether or not opening succeeds. A failure only produces a
            // toast.
            if (UriUtils.isAppLink(uri)) {
                if (!LinkUtils.openAppLink(Website746791.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.describe(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // The number extracted by UriUtils is rebuilt into a URI for the dialer. The link
            // counts as handled even without a dialer, so the WebView never loads it.
            if ("tel".equals(scheme)) {
                String telNumber = UriUtils.getPhoneNumber(uri);
                startIntentWithFallback(
                        Intent.ACTION_DIAL, UriRewriter.fromString(telNumber, 5432), R.string.dialer_not_available);
                return true;
            }

            // Applies only in the default mode. With externalHandling set, sms links fall through
            // to the external branch below.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }

            // Each remaining special scheme opens an ACTION_VIEW intent with its own failure
            // toast. Each is reported handled so the WebView never tries to load it.
            if ("mailto".equals(scheme))
            {
                startIntentWithFallback(
                        Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            
            if ("market".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            
            // External mode: local URIs stay in the WebView, and everything else leaves the app.
            if (externalHandling) {
                String fullUrl = null;
                Uri fullUri = null;
                try {
                    // Local URIs return false, so the WebView loads them itself.
                    if (UriUtils.isLocal(uri)) {
                        handled = false;
                        lastUrl = url;
                    } else {
                        // The URI is normalized before opening. When no app can open it, a toast
                        // is shown, but it is still reported handled so the WebView does not load
                        // it either.
                        fullUri = UriRewriter.normalize(uri);
                        fullUrl = fullUri.toString();
                        try {
                            LinkUtils.openUrl(view.getContext(), fullUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        handled = true;
                        lastUrl = fullUrl;
                    }
                } catch (Exception e) {
                    if (UriUtils.isLocal(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.describe(uri))),
                                Toast.LENGTH_SHORT).show();
                        handled = true;
                        lastUrl = url;
                    } else if (fullUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.describe(fullUri)),
                                Toast.LENGTH_SHORT).show();
                        handled = true;
                        lastUrl = fullUrl;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.describe(uri)),
                                Toast.LENGTH_SHORT).show();
                        handled = true;
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // left for the WebView to load
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // re-handle the last url if it used a special scheme, otherwise load it again
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme))
                        handled = true;
                }

                // The recursive result is discarded, and this navigation is reported handled in
                // both branches so the WebView never loads about:blank itself.
                if (handled)
                    handleUrl(view, lastUri);
                else {
                    view.loadUrl(lastUrl);
                    handled = true;
                }
            } else
                lastUrl = url;
                
            // For ordinary URLs in the default mode, handled stays false, which lets the WebView
            // load the page while lastUrl remembers it.
            return handled;
        }
    }

    // calls a WebView method via reflection; ignored if it doesn't exist
    private void callWebViewMethod(String methodName) {
        // Besides missing methods, access errors and exceptions thrown by the invoked method are
        // also swallowed.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has assigned refreshItem.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website746791_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when ThemeChecker reports the material theme.
        return themeChecker.checkTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read once per instance.
        if (appTheme == -1)
            appTheme = ThemeUtils.getAppTheme(this);

        setToolbarTitle(R.string.Website746791_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            // The third-party cookie setting exists only from Lollipop on, hence the version
            // guard.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentlength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Downloads go to an app registered for the MIME type. Without one, the URL is
                // handed to LinkUtils.openUrl instead.
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev614087.app988445.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Website746791" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Website746791_webview_content));
        
        // Places content ads in the layout slot. onDelayedAdLoad repeats this later.
        AdHelper.showInGroup(this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdOptions.Placement.CONTENT);
    }

    @Override
    protected void setContentView() {
        
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list for restoreState in onCreate, which is used only when no
        // navigation page extra is given.
        webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A page may have started loading before the menu existed, so the indicator is started
        // here if loading is already true.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
            refreshMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. Only at its start does the activity handle the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // After an error this reloads the failed page rather than the blank placeholder.
                // reload is the fallback before any page has started.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }
            
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Pauses the WebView and cookie syncing. Clearing resumed stops error dialogs from opening
        // in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Mirrors onPause, and setting resumed allows error dialogs again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] grantResults) {
        // Answers only when a geolocation prompt is parked. Other request codes go to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // Access is granted only if at least one result exists and every result is granted. An
            // empty array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing the pair marks the prompt answered, so a later result with code 1 cannot
            // reuse a stale callback.
            geoCallback = null;
            geoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
