package com.peldelio.gosteelers;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts GoSteelers under Robolectric, lets the first page finish as a WebView would,
 * waits for the refresh from the team site and prints what is shown.
 * Run: mvn -q test -Dtest=StartGoSteelers [-Dteamsite=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class StartGoSteelers {
    @Test
    public void start() throws Exception {
        GoSteelers app = Robolectric.buildActivity(GoSteelers.class).setup().get();
        String teamsite = System.getProperty("teamsite");
        if (teamsite != null) {
            app.URLPATH = teamsite;
        }
        String shown = shadowOf(app.webview).getLastLoadedUrl();
        System.out.println("Showing: " + shown);
        shadowOf(app.webview).getWebViewClient().onPageFinished(app.webview, shown);
        GoSteelersTest.awaitDownload();

        System.out.println("Refreshed from " + app.URLPATH);
        System.out.println("Showing: " + shadowOf(app.webview).getLastLoadedUrl());
        System.out.println("Downloaded copy: " + app.getFileStreamPath(app.FILENAME).length() + " bytes");
    }
}
