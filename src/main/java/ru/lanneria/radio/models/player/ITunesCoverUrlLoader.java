/*
 * Looks up a cover image URL for a track through a search web service and reports it on the main
 * thread. requestCover builds a one-result query from artist and title and enqueues it on OkHttp.
 * The shared callback parses the first result's artwork URL, rewrites its size and posts a
 * CallbackRunnable to the main looper. A result reaches the Listener only if its call is still the
 * one most recently started by requestCover, because each runnable compares its call with
 * currentCall.
 */
package ru.lanneria.radio.models.player;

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

class ITunesCoverUrlLoader {

    public interface Listener {

        void onITunesLinkLoaded(String iTunesLink);

        void onITunesLinkLoadFailed();
    }

    /**
     * Built once per process. The endpoint can be overridden through the radio.itunes.url system
     * property, and each request adds only a term parameter to these fixed ones.
     */
    private static final HttpUrl BASE_ITUNES_URL = HttpUrl.parse(System.getProperty("radio.itunes.url", "https://itunes.apple.com/search"))
            .newBuilder()
            .addQueryParameter("limit", "1")
            .addQueryParameter("country", "ru")
            .addQueryParameter("entity", "musicTrack")
            .build();
    private static final String TAG = "ITunesCoverUrlLoader";

    private final Listener listener;
    private final int coverSize;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest request started by requestCover; CallbackRunnable compares against it to drop
     * results of superseded calls.
     */
    private Call currentCall;

    /**
     * Runs on OkHttp worker threads, so it does not touch the listener directly and hands its
     * outcome to callbackHandler instead.
     */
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
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONArray resultsArray = jsonObject.getJSONArray("results");
                    if (resultsArray.length() > 0) {
                        jsonObject = resultsArray.getJSONObject(0);
                        String artworkUrl100 = jsonObject.getString("artworkUrl100");
                        // Every digits-x-digits run in the URL is replaced, so with coverSize 600
                        // a path ending in 100x100bb.jpg ends in 600x600bb.jpg.
                        artworkUrl100 = artworkUrl100.replaceAll("[\\d]+x[\\d]+",
                                String.format("%dx%d", coverSize, coverSize));
                        callbackHandler.post(new CallbackRunnable(call, artworkUrl100));
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "An exception occurred while parsing iTunes response", e);
                }
            } else {
                Log.e(TAG, "Response is not successful");
                if (response != null) {
                    response.close();
                }
            }
            // Reached for an empty results array, a parse error or an unsuccessful status; the
            // null link is reported as a load failure.
            callbackHandler.post(new CallbackRunnable(call, null));
        }
    };

    public ITunesCoverUrlLoader(Listener listener, int coverSize) {
        this.listener = listener;
        this.coverSize = coverSize;
    }

    /**
     * Cancelling the previous call is best effort: a result it has already posted is still dropped
     * in run, because currentCall no longer matches it.
     */
    public void requestCover(String artist, String title) {
        if (currentCall != null) {
            try {
                currentCall.cancel();
            } catch (Exception e) {
                //Nop
            }
        }

        // The term is artist and title joined by one space, for example "Artist Title"; HttpUrl
        // takes care of encoding it.
        HttpUrl iTunesUrl = BASE_ITUNES_URL.newBuilder()
                .addQueryParameter("term", String.format("%s %s", artist, title))
                .build();
        Request request = new Request.Builder()
                .url(iTunesUrl)
                .get()
                .build();
        currentCall = okHttpClient.newCall(request);
        currentCall.enqueue(callback);
    }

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
            // TextUtils.isEmpty treats both null and "" as a failed lookup.
            if (TextUtils.isEmpty(iTunesLink)) {
                listener.onITunesLinkLoadFailed();
            } else {
                listener.onITunesLinkLoaded(iTunesLink);
            }
        }
    }
}
