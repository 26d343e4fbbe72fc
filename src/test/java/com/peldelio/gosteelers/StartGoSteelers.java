package com.peldelio.gosteelers;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;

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

        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Refreshed from " + app.URLPATH);
        System.out.println("Showing: " + shadowOf(app.webview).getLastLoadedUrl());
        System.out.println("Downloaded copy: " + app.getFileStreamPath(app.FILENAME).length() + " bytes");
    }
}
