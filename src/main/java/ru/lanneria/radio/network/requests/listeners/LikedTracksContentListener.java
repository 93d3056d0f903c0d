/*
 * Listens for responses carrying lists of music tracks and keeps the provider client from the base
 * class; its onResponse takes no action on the request or the track list.
 */
package ru.lanneria.radio.network.requests.listeners;

import android.content.ContentProviderClient;

import java.util.ArrayList;

import ru.lanneria.radio.models.MusicTrack;
import ru.lanneria.radio.network.requests.BaseRequest;

public class LikedTracksContentListener extends BaseContentListener implements BaseRequest.ResponseListener<ArrayList<MusicTrack>> {

    private static final String TAG = LikedTracksContentListener.class.getSimpleName();

    public LikedTracksContentListener(ContentProviderClient contentProviderClient) {
        super(contentProviderClient);
    }

    @Override
    public void onResponse(BaseRequest request, ArrayList<MusicTrack> response) {
    }

}
