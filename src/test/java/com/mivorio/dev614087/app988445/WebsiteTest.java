/*
 * Tests the launcher activity under Robolectric. Before each test, a fresh Website746791 is built
 * from the launch intent, and its WebView and that view's WebViewClient are kept in fields. Tests
 * call the client's callbacks as the WebView would, then read the results from shadows: the last
 * loaded URL, the next started activity and the latest dialog.
 */
package com.mivorio.dev614087.app988445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String START_PAGE = "file:///android_asset/Website746791/index.html";

    private Website746791 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = (Website746791) Robolectric.buildActivity(Website746791.class, launch).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // The shadow hands back the client the activity installed, so calling it reproduces the
        // activity's own navigation handling.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void launcherLoadsStartPageAndHidesEmptyAdArea() {
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Mivorio", activity.getSupportActionBar().getTitle().toString());
        // An ad container holding no ad is expected to be GONE, not just invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void appLinkOpensNamedScreen() {
        // True means the client handled the link instead of letting the WebView load it. The query
        // value must arrive as an int extra: 1 in the URL gives getIntExtra 1, while the -1
        // default would show it missing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Audio546585?AutoPlayTrack=1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio546585.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void telLinkStartsDialer() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:5551234", started.getData().toString());
    }

    @Test
    public void loadErrorRetryReloadsPage() {
        String page = "http://localhost:1/missing.html";
        // Callbacks run in the WebView's order, start and then error, and the retry is expected to
        // reload this same URL.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper, so a reload that is posted
        // rather than run inline is still seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aspectRatioImageViewInAScrollingColumnScalesToTheWidth() {
        AspectRatioImageView image = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        GradientDrawable picture = new GradientDrawable();
        picture.setSize(200, 100);
        image.setImageDrawable(picture);
        // Width is fixed at 400 and height is unbounded, as in a vertically scrolling column. The
        // 200x100 drawable's 2:1 ratio then gives a height of 400 / 2 = 200.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void glideFindsGlideConfigurationInManifest() {
        // The first Glide module declared in the manifest must be GlideConfiguration.
        assertTrue(new ManifestParser(activity).parse().get(0) instanceof GlideConfiguration);
    }
}
