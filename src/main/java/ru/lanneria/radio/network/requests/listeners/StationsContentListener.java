/*
 * Writes one page of stations for a category into the provider and updates that category's
 * counters. onResponse queues, in order, an optional delete of the category's stations, an insert
 * per station, and an update of the category row, then applies them all in one batch.
 */
package ru.lanneria.radio.network.requests.listeners;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.StationsBatch;
import ru.lanneria.radio.network.requests.BaseRequest;

public class StationsContentListener extends BaseContentListener implements BaseRequest.ResponseListener<StationsBatch> {

    private static final String TAG = StationsContentListener.class.getSimpleName();

    public StationsContentListener(ContentProviderClient contentProviderClient) {
        super(contentProviderClient);
    }

    @Override
    public void onResponse(BaseRequest request, StationsBatch response) {
        final ContentValues[] contentValues = response.getContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(contentValues.length + 2);

        final Uri stationsByCategory = RadioDataContract.Station.getStationsByCategoryUri(response.categoryId);

        // On a reload the category's stations are deleted first; because the batch runs in queue
        // order, the inserts that follow are not removed by this delete.
        if (response.reloaded) {
            operations.add(ContentProviderOperation.newDelete(stationsByCategory)
                    .build());
        }

        for (ContentValues station : contentValues) {
            operations.add(ContentProviderOperation.newInsert(stationsByCategory)
                    .withValues(station)
                    .build());
        }

        final Uri categoryById = RadioDataContract.Category.getCategoryByIdUri(response.categoryId);
        ContentValues categoryContentValues = new ContentValues();
        // total_count is always written; last_reloaded is set to the current time in milliseconds
        // only on a reload, so appended pages keep the earlier reload time.
        categoryContentValues.put("total_count", response.totalCount);

        if (response.reloaded) {
            categoryContentValues.put("last_reloaded", System.currentTimeMillis());
        }

        operations.add(ContentProviderOperation.newUpdate(categoryById)
                .withValues(categoryContentValues)
                .build());

        try {
            // A RemoteException or OperationApplicationException is only logged, so a failed batch
            // leaves no sign for the caller.
            contentProviderClient.applyBatch(operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Failed to apply batch", e);
        }
    }

}
