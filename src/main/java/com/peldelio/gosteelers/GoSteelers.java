/*
 * Shows a web page in a WebView, preferring a copy saved in the app's private files over a bundled
 * asset, and refreshes that copy in the background. onCreate loads the saved file if it is
 * non-empty, and otherwise the asset. The first onPageFinished clears history and starts
 * DownloadFilesTask. That task streams the remote page into a temporary file, then onPostExecute
 * moves it over the saved file and reloads. The WebViewClient routes load errors and certain link
 * names to the saved file or to bundled pages, and StartupSequence gates the one-time download.
 */
package com.peldelio.gosteelers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GoSteelers extends Activity {
	WebView webview;
	String FILENAME = "Steelersa.htm";
	String URLPATH = "https://www.teamsite.example/NFL/Steelers/Steelersa.htm";
	String INTERNALFILE = "file:///android_asset/Steelersa.htm";
	/**
	 * 0 until the first page finishes, then 1 once the download has been started; onPageFinished
	 * loads URLPATH directly only when this holds 99.
	 */
	int StartupSequence = 0;
	final Activity activity = this;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		webview = findViewById(R.id.webview);
		webview.getSettings().setUseWideViewPort(true);
		webview.setInitialScale(60);
		webview.setBackgroundColor(Color.TRANSPARENT);

        File file = getFileStreamPath(FILENAME);

        // Falls back to the bundled asset when the saved file is missing or has zero bytes.
        if (file != null) {
            if (file.exists()) {
                if (file.length() > 0) {
                    String filepath = "file:".concat(file.getPath());
                    webview.loadUrl(filepath);
                } else {
                    webview.loadUrl(INTERNALFILE);
                }
            } else {
                webview.loadUrl(INTERNALFILE);
            }
        } else {
            webview.loadUrl(INTERNALFILE);
        }

        webview.setWebViewClient(new MyWebViewClient());

		// Look up the AdView as a resource and load a request.
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the keycode is the Back button and if it's possible to go back in the history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            // Go to the previous step in the history of pages
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            // Unlike onCreate, this does not check the length, so a zero-byte saved file is still
            // loaded here.
            File file = getFileStreamPath(FILENAME);

            if (file != null) {
                if (file.exists()) {
                    String filepath = "file:".concat(file.getPath());
                    webview.loadUrl(filepath);
                } else {
                    webview.loadUrl(INTERNALFILE);
                }
            } else {
                webview.loadUrl(INTERNALFILE);
            }
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Matching uses contains, so any URL holding "GoBack" goes back even if it also names
			// "Steelers.htm". Every other URL is loaded by hand, and the method returns true so
			// the WebView does not load it a second time.
			if(url.contains("Steelers09.htm")) {
                view.loadUrl("file:///android_asset/Steelers09.htm");
            } else if(url.contains("Steelers10.htm")) {
                view.loadUrl("file:///android_asset/Steelers10.htm");
            } else if(url.contains("GoBack")) {
				view.goBack();
			} else if(url.contains("Steelers.htm")) {

                File file = getFileStreamPath(FILENAME);
                if (file != null) {
                    if (file.exists()) {
                        String filepath = "file:".concat(file.getPath());
                        webview.loadUrl(filepath);
                    } else {
                        webview.loadUrl(INTERNALFILE);
                    }
                } else {
                    webview.loadUrl(INTERNALFILE);
                }

            } else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// History is cleared so the Back key cannot leave the first shown page. The counter is
			// bumped before the task starts, so later page loads never start a second download.
			if(StartupSequence == 0) {
				view.clearHistory();
				StartupSequence++;
				try {
                    new DownloadFilesTask().execute(new URL(URLPATH));
				} catch (Exception e) {
                    e.printStackTrace();
				}
			}

			if(StartupSequence == 99) {
				view.loadUrl(URLPATH);
                StartupSequence++;
			}
			
			// Make the layout background opaque black once a page has loaded.
            RelativeLayout rl = findViewById(R.id.myBackground);
    		rl.setBackgroundColor(Color.BLACK);
		}
	}
	
    private class DownloadFilesTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Copies one byte at a time and counts bytes in totalSize. Any exception resets the count
         * to 0, which tells onPostExecute not to replace the saved file.
         */
        protected Long doInBackground(URL... urls) {
            long totalSize = 0;
            for (URL url : urls) {
                HttpURLConnection conn = null;
                try {
                	conn= (HttpURLConnection)url.openConnection();

					InputStream in = new BufferedInputStream(conn.getInputStream());

					// MODE_PRIVATE replaces any earlier Temp.htm contents rather than appending.
					FileOutputStream out = openFileOutput("Temp.htm", Context.MODE_PRIVATE);

                    try {
						int currentByte;

						while ((currentByte = in.read()) > -1) {
                            out.write(currentByte);
							totalSize++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
						// For example, if 500 bytes arrive before a failure, 0 is returned, not
						// 500, so a partial Temp.htm is never promoted.
						totalSize = 0;
                    } finally {
						conn.disconnect();
						out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
					totalSize = 0;
					if (conn != null) conn.disconnect();
                }
                if (isCancelled()) break;
            }
            return totalSize;
        }

        /**
         * Runs on the UI thread, which lets it touch webview directly.
         */
        protected void onPostExecute(Long result) {
            Log.d("FileSize", "Downloaded " + result + " bytes");

            if (result > 0) {

                if (getFilesDir().exists()) {

                    File file = getFileStreamPath("Temp.htm");
                    File newFile = getFileStreamPath(FILENAME);

                    if (file.exists()) {

                        // Only a non-empty temporary file replaces the saved one; the old file is
                        // deleted first so renameTo has a free target.
                        if (file.length() > 0) {

                            if (newFile.exists()) {
                                newFile.delete();
                            }

                            file.renameTo(newFile);
                        }
                    }
                }

                // Reloads from the saved file even if the rename did not happen. Because
                // StartupSequence is already 1, the resulting onPageFinished starts no new
                // download.
                File file = getFileStreamPath(FILENAME);
                if (file != null) {
                    if (file.exists()) {
                        String filepath = "file:".concat(file.getPath());
                        webview.loadUrl(filepath);
                    } else {
                        webview.loadUrl(INTERNALFILE);
                    }
                } else {
                    webview.loadUrl(INTERNALFILE);
                }
            }
        }

        protected void onProgressUpdate(Integer... progress) {
        }
    }
}
