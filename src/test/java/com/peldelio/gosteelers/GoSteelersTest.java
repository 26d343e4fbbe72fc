/*
 * Tests the GoSteelers activity under Robolectric by building it, then driving its WebView through
 * the shadow WebView and its WebViewClient and checking which address the view loaded last. The
 * downloaded copy is the private file Steelersa.htm, and saveCopy writes it so tests can check
 * that a non-empty copy is preferred over the bundled asset. Refresh tests replace URLPATH with a
 * local HttpServer or a closed port, so no outside network is reached. They then call
 * awaitDownload so the background work and its main-thread result both finish before the
 * assertions run.
 */
package com.peldelio.gosteelers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GoSteelersTest {
    /**
     * Asset address the activity shows when no non-empty downloaded copy exists.
     */
    static final String BUNDLED = "file:///android_asset/Steelersa.htm";

    private GoSteelers start() {
        // setup() runs create, start and resume, so the first page load and the ad request have
        // already happened when the activity is returned.
        return Robolectric.buildActivity(GoSteelers.class).setup().get();
    }

    /**
     * The shadow records the loaded addresses, the history and the goBack calls that the
     * assertions read.
     */
    private static ShadowWebView web(GoSteelers app) {
        return shadowOf(app.webview);
    }

    private static WebViewClient client(GoSteelers app) {
        return web(app).getWebViewClient();
    }

    /** Writes the app's downloaded copy and gives its file: address. */
    private static String saveCopy(String text) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // MODE_PRIVATE replaces any earlier contents, so each call leaves exactly the given text
        // under the name the activity reads.
        try (FileOutputStream out = context.openFileOutput("Steelersa.htm", Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Builds the "file:" plus absolute-path form, for comparison with the address the activity
        // loads.
        return "file:" + context.getFileStreamPath("Steelersa.htm").getPath();
    }

    /** Waits for the background download, then runs its result on the main thread. */
    static void awaitDownload() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued. This empty
        // task therefore completes only after a download queued before it, and get() blocks until
        // then.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        // The main looper does not run posted work by itself in these tests, so idling it delivers
        // the download's result to the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheDownloadedCopyWhenNotEmptyElseTheBundledPage() throws Exception {
        assertEquals(BUNDLED, web(start()).getLastLoadedUrl());
        // An empty saved file counts as having no copy, so the bundled page is still shown.
        saveCopy("");
        assertEquals(BUNDLED, web(start()).getLastLoadedUrl());
        String copy = saveCopy("<html>copy</html>");
        assertEquals(copy, web(start()).getLastLoadedUrl());
    }

    @Test
    public void startLoadsAnAdIntoTheBanner() {
        AdView banner = start().findViewById(R.id.adView);
        assertEquals("Ad", banner.getText().toString());
    }

    @Test
    public void firstFinishedPageRefreshesTheCopyFromTheTeamSite() throws Exception {
        byte[] page = "<html>fresh from the site</html>".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // The declared length matches the page bytes, so the body is complete once they are
            // written.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            GoSteelers app = start();
            // The default team address is https, and it is replaced below so the download reaches
            // only the local server.
            assertTrue(app.URLPATH.startsWith("https://"));
            app.URLPATH = "http://127.0.0.1:" + site.getAddress().getPort() + "/NFL/Steelers/Steelersa.htm";
            web(app).pushEntryToHistory(BUNDLED);
            client(app).onPageFinished(app.webview, BUNDLED);
            assertFalse(app.webview.canGoBack());
            awaitDownload();

            File copy = app.getFileStreamPath("Steelersa.htm");
            assertEquals("<html>fresh from the site</html>", Files.readString(copy.toPath()));
            assertEquals("file:" + copy.getPath(), web(app).getLastLoadedUrl());
            ColorDrawable background = (ColorDrawable) app.findViewById(R.id.myBackground).getBackground();
            // 0xFF000000 is opaque black in ARGB.
            assertEquals(0xFF000000, background.getColor());
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void unreachableTeamSiteChangesNothing() throws Exception {
        saveCopy("<html>old</html>");
        int closedPort;
        // Binding port 0 and closing the socket right away leaves a port number that nothing is
        // listening on, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GoSteelers app = start();
        app.URLPATH = "http://127.0.0.1:" + closedPort + "/NFL/Steelers/Steelersa.htm";
        client(app).shouldOverrideUrlLoading(app.webview, "Steelers09.htm");
        client(app).onPageFinished(app.webview, "file:///android_asset/Steelers09.htm");
        awaitDownload();

        // A failed download must leave the stored copy and the shown season page both unchanged.
        assertEquals("<html>old</html>", Files.readString(app.getFileStreamPath("Steelersa.htm").toPath()));
        assertEquals("file:///android_asset/Steelers09.htm", web(app).getLastLoadedUrl());
    }

    @Test
    public void linksOpenSeasonPagesGoBackOrShowTheTeamPage() throws Exception {
        GoSteelers app = start();
        WebView view = app.webview;
        WebViewClient client = client(app);

        assertTrue(client.shouldOverrideUrlLoading(view, "file:///android_asset/Steelers09.htm"));
        assertEquals("file:///android_asset/Steelers09.htm", web(app).getLastLoadedUrl());
        // A season page named on another host is still served from the app's assets.
        client.shouldOverrideUrlLoading(view, "http://elsewhere.example/Steelers10.htm");
        assertEquals("file:///android_asset/Steelers10.htm", web(app).getLastLoadedUrl());

        web(app).pushEntryToHistory(BUNDLED);
        web(app).pushEntryToHistory("file:///android_asset/Steelers10.htm");
        // The special GoBack address must move the view back once rather than load anything.
        client.shouldOverrideUrlLoading(view, "file:///android_asset/GoBack");
        assertEquals(1, web(app).getGoBackInvocations());

        // A link to the team page shows the bundled page until a copy exists, then the copy.
        client.shouldOverrideUrlLoading(view, "file:///android_asset/Steelers.htm");
        assertEquals(BUNDLED, web(app).getLastLoadedUrl());
        String copy = saveCopy("<html>copy</html>");
        client.shouldOverrideUrlLoading(view, "file:///android_asset/Steelers.htm");
        assertEquals(copy, web(app).getLastLoadedUrl());

        // Addresses that match no special case load unchanged.
        client.shouldOverrideUrlLoading(view, "http://elsewhere.example/news.htm");
        assertEquals("http://elsewhere.example/news.htm", web(app).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewWhenItCan() {
        GoSteelers app = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web(app).pushEntryToHistory(BUNDLED);
        web(app).pushEntryToHistory("file:///android_asset/Steelers09.htm");
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(app).getGoBackInvocations());

        // After one step back, no earlier entry remains, so a second press must not call goBack
        // again.
        assertFalse(app.webview.canGoBack());
        app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web(app).getGoBackInvocations());
    }

    @Test
    public void failedPageIsReplacedByTheCopyElseTheBundledPage() throws Exception {
        GoSteelers app = start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the error reported when a host cannot be found.
        client(app).onReceivedError(app.webview, -2, "offline", "http://elsewhere.example/");
        assertEquals(BUNDLED, web(app).getLastLoadedUrl());
        String copy = saveCopy("<html>copy</html>");
        client(app).onReceivedError(app.webview, -2, "offline", "http://elsewhere.example/");
        assertEquals(copy, web(app).getLastLoadedUrl());
    }
}
