/*
 * Looks up cover art for an artist and title through the iTunes search API and hands a resized
 * artwork URL to a listener on the main thread. requestCover cancels any call still running,
 * builds the query from a fixed base URL, and enqueues the call; the shared callback parses the
 * first result or reports failure. Each outcome is posted to the main looper as a
 * CallbackRunnable, which drops results whose call is no longer currentCall.
 */
package ru.lanneria.radio.network.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ITunesCoverUrlLoader {

    private static final String TAG = ITunesCoverUrlLoader.class.getSimpleName();
    private static final HttpUrl BASE_ITUNES_URL;

    static {
        // The radio.itunes.url system property, when set, replaces the default search URL and must
        // be a parseable HTTP URL for class setup to succeed.
        HttpUrl httpUrl = HttpUrl.parse(System.getProperty("radio.itunes.url", "https://itunes.apple.com/search"));
        BASE_ITUNES_URL = httpUrl.newBuilder()
                .addQueryParameter("limit", "1")
                .addQueryParameter("country", "ru")
                .addQueryParameter("entity", "musicTrack")
                .build();
    }


    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final int coverSize;
    /**
     * The latest enqueued call; run compares against it to tell current results from stale ones.
     */
    private Call currentCall;

    public ITunesCoverUrlLoader(Listener listener, int coverSize) {
        this.listener = listener;
        this.coverSize = coverSize;
    }

    public void requestCover(String artist, String title) {
        // OkHttp reports a cancelled call through onFailure; only the current call's result reaches
        // the listener.
        if (currentCall != null) {
            try {
                currentCall.cancel();
            } catch (Exception ignored) {
            }
        }

        // The term is the artist and title joined by one space; the base URL's fixed parameters
        // ask for a single music track from the ru store.
        HttpUrl httpUrl = BASE_ITUNES_URL.newBuilder()
                .addQueryParameter("term", String.format("%s %s", artist, title))
                .build();

        final Request request = new Request.Builder()
                .url(httpUrl)
                .get()
                .build();

        this.currentCall = okHttpClient.newCall(request);
        this.currentCall.enqueue(callback);
    }

    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "Itunes request failed", e);
            callbackHandler.post(new CallbackRunnable(call, null));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response != null && response.isSuccessful()) {
                try {
                    JSONObject responseObject = new JSONObject(response.body().string());
                    JSONArray resultsArray = responseObject.getJSONArray("results");
                    if (resultsArray.length() > 0) {
                        JSONObject trackObject = resultsArray.getJSONObject(0);

                        // artworkUrl100 is required; if it is missing, getString throws, the catch
                        // logs it, and the code falls through to the failure post. Every
                        // digits-x-digits run in the URL is replaced, so with coverSize 600 a path
                        // ending 100x100bb.jpg becomes 600x600bb.jpg.
                        final String artworkUrl = trackObject.getString("artworkUrl100");
                        //Return bigger cover
                        callbackHandler.post(new CallbackRunnable(call, artworkUrl
                                .replaceAll("[\\d]+x[\\d]+", String.format("%dx%d", coverSize, coverSize))));
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "An exception occurred while parsing iTunes response", ex);
                }
            } else {
                Log.e(TAG, "Response is not successful");
                if (response != null) {
                    response.close();
                }
            }
            // Reached on a non-successful response, an empty results array or a parse error; the
            // listener then gets onITunesLinkLoadFailed.
            callbackHandler.post(new CallbackRunnable(call, null));
        }
    };

    private class CallbackRunnable implements Runnable {
        private final Call call;
        private final String iTunesLink;

        CallbackRunnable(Call call, String iTunesLink) {
            this.call = call;
            this.iTunesLink = iTunesLink;
        }

        @Override
        public void run() {
            // The result of a replaced request would be taken for the current one's.
            if (call != currentCall) {
                return;
            }
            // Both a null and an empty link count as a failure.
            if (TextUtils.isEmpty(iTunesLink)) {
                listener.onITunesLinkLoadFailed();
            } else {
                listener.onITunesLinkLoaded(iTunesLink);
            }
        }
    }

    /**
     * Implemented by the caller; both methods run on the main thread, since every result is posted
     * through callbackHandler.
     */
    public interface Listener {
        void onITunesLinkLoaded(String iTunesLink);

        void onITunesLinkLoadFailed();
    }
}
