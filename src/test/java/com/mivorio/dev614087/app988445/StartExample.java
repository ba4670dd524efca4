/*
 * Launches the app as the launcher would, building whatever activity the package's launch intent
 * names, then prints the action bar title, the WebView's last loaded URL and each options-menu
 * title. It asserts nothing, so it passes whenever that activity builds as a Website746791.
 */
package com.mivorio.dev614087.app988445;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start command: starts the launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Website746791 activity = (Website746791) Robolectric.buildActivity(Website746791.class, launch).setup().get();

        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        System.out.println("Page:   " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The null check covers an activity that never created an options menu.
        for (int i = 0; menu != null && i < menu.size(); i++)
            System.out.println("Menu:   " + menu.getItem(i).getTitle());
    }
}
