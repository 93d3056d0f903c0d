/*
 * Turns a server list of categories into one batch of provider operations that rewrites the
 * categories table. onResponse first reads the stored rows into a map by id. It then queues an
 * insert for each received category with a running order number, a delete for each stored category
 * absent from the response (other than the three local ones), and inserts for the liked-tracks,
 * my-stations and search categories. Stored total_count and last_reloaded values are copied into
 * every insert whose id already exists, so a refresh keeps them. The whole batch goes to
 * applyBatch in one call.
 */
package ru.lanneria.radio.network.requests.listeners;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import ru.lanneria.radio.R;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Category;
import ru.lanneria.radio.network.requests.BaseRequest;

public class CategoriesContentListener extends BaseContentListener implements BaseRequest.ResponseListener<ArrayList<Category>> {

    private static final String TAG = CategoriesContentListener.class.getSimpleName();

    /**
     * Supplies the localized titles of the three local categories.
     */
    private final Resources resources;

    public CategoriesContentListener(Resources resources, ContentProviderClient contentProviderClient) {
        super(contentProviderClient);
        this.resources = resources;
    }

    @Override
    public void onResponse(BaseRequest request, ArrayList<Category> response) {
        // Stored categories by id. The map stays empty if the query throws RemoteException or
        // returns null; then nothing is carried over and nothing is deleted.
        HashMap<Integer, Category> currentCategoriesById = new HashMap<>();
        try {
            final Cursor currentCategoriesCursor = contentProviderClient.query(RadioDataContract.Category.CONTENT_URI, null, null, null, null);
            if (currentCategoriesCursor != null) {
                // moveToFirst is false for an empty table, so the do-while only runs when a first
                // row exists.
                if (currentCategoriesCursor.moveToFirst()) {
                    do {
                        final Category category = new Category(currentCategoriesCursor);
                        currentCategoriesById.put(category.id, category);
                    } while (currentCategoriesCursor.moveToNext());
                }
                currentCategoriesCursor.close();
            }
        } catch (RemoteException ignored) {
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>(response.size() + 2);
        final Uri categoriesTable = RadioDataContract.Category.CONTENT_URI;

        // Order numbers 0 and 1 are reserved for the liked tracks and custom stations categories
        int orderNumber = 2;
        for (Category category : response) {
            final ContentValues contentValues = category.getContentValues();
            // Server categories are numbered from 2 in response order: a response of three gets 2,
            // 3 and 4, which leaves orderNumber at 5.
            contentValues.put("order_number", orderNumber++);

            // For a category already stored, its local total_count and last_reloaded replace the
            // values from the server copy, so reloading the list does not reset them.
            if (currentCategoriesById.containsKey(category.id)) {
                final Category currentCategory = currentCategoriesById.get(category.id);
                contentValues.put("last_reloaded", currentCategory.lastReloaded);
                contentValues.put("total_count", currentCategory.totalCount);
            }

            Log.d(TAG, "Insert category, id: " + category.id + ", name: " + category.title);
            operations.add(ContentProviderOperation.newInsert(categoriesTable)
                    .withValues(contentValues)
                    .build());
        }

        // Each stored category is checked by id against the whole response, a nested scan of
        // response size times stored count.
        for (Category currentCategory : currentCategoriesById.values()) {
            boolean remove = true;
            for (Category category : response) {
                if (currentCategory.id == category.id) {
                    remove = false;
                    break;
                }
            }
            // Local categories (-1000, -1001, -1002) are never removed
            if (remove && currentCategory.id != RadioDataContract.Category.MY_STATIONS_ID &&
                    currentCategory.id != RadioDataContract.Category.LIKED_TRACKS_ID &&
                    currentCategory.id != RadioDataContract.Category.SEARCH_ID) {
                operations.add(ContentProviderOperation.newDelete(RadioDataContract.Category.getCategoryByIdUri(currentCategory.id))
                        .build());
                Log.d(TAG, "Delete category, id: " + currentCategory.id + ", name: " + currentCategory.title);
            }
        }

        // The liked-tracks row is rebuilt on each response with order 0 and a total_count of -1;
        // the stored count and reload time replace these when the row already exists.
        final ContentValues likedTracksContentValues = new ContentValues();
        likedTracksContentValues.put("order_number", 0);
        likedTracksContentValues.put("_id", RadioDataContract.Category.LIKED_TRACKS_ID);
        likedTracksContentValues.put("title", resources.getString(R.string.liked_tracks_title));
        likedTracksContentValues.put("total_count", -1);
        likedTracksContentValues.put("is_default", 0);
        likedTracksContentValues.put("type", Category.TYPE_CATEGORY);
        likedTracksContentValues.put("view_type", Category.VIEW_TYPE_LIST);
        if (currentCategoriesById.containsKey(RadioDataContract.Category.LIKED_TRACKS_ID)) {
            final Category currentCategory = currentCategoriesById.get(RadioDataContract.Category.LIKED_TRACKS_ID);
            likedTracksContentValues.put("total_count", currentCategory.totalCount);
            likedTracksContentValues.put("last_reloaded", currentCategory.lastReloaded);
        }
        operations.add(ContentProviderOperation.newInsert(categoriesTable)
                .withValues(likedTracksContentValues)
                .build());

        // Built the same way as the liked-tracks row, at order 1.
        ContentValues myStationsContentValues = new ContentValues();
        myStationsContentValues.put("order_number", 1);
        myStationsContentValues.put("_id", RadioDataContract.Category.MY_STATIONS_ID);
        myStationsContentValues.put("title", resources.getString(R.string.my_stations_title));
        myStationsContentValues.put("total_count", -1);
        myStationsContentValues.put("is_default", 0);
        myStationsContentValues.put("type", Category.TYPE_CATEGORY);
        myStationsContentValues.put("view_type", Category.VIEW_TYPE_LIST);
        if (currentCategoriesById.containsKey(RadioDataContract.Category.MY_STATIONS_ID)) {
            final Category currentCategory = currentCategoriesById.get(RadioDataContract.Category.MY_STATIONS_ID);
            myStationsContentValues.put("total_count", currentCategory.totalCount);
            myStationsContentValues.put("last_reloaded", currentCategory.lastReloaded);
        }
        operations.add(ContentProviderOperation.newInsert(categoriesTable)
                .withValues(myStationsContentValues)
                .build());

        // Search takes the order number left after the loop, 2 plus the response size, so it sorts
        // after every server category; for three server categories it gets 5.
        ContentValues searchResultsContentValues = new ContentValues();
        searchResultsContentValues.put("order_number", orderNumber);
        searchResultsContentValues.put("_id", RadioDataContract.Category.SEARCH_ID);
        searchResultsContentValues.put("title", resources.getString(R.string.search_title));
        searchResultsContentValues.put("total_count", -1);
        searchResultsContentValues.put("is_default", 0);
        searchResultsContentValues.put("type", Category.TYPE_CATEGORY);
        // Only search uses the custom view type; the other two local rows use the list type.
        searchResultsContentValues.put("view_type", Category.VIEW_TYPE_CUSTOM);
        if (currentCategoriesById.containsKey(RadioDataContract.Category.SEARCH_ID)) {
            final Category currentCategory = currentCategoriesById.get(RadioDataContract.Category.SEARCH_ID);
            searchResultsContentValues.put("total_count", currentCategory.totalCount);
            searchResultsContentValues.put("last_reloaded", currentCategory.lastReloaded);
        }
        operations.add(ContentProviderOperation.newInsert(categoriesTable)
                .withValues(searchResultsContentValues)
                .build());

        try {
            // All operations go in one applyBatch call in queue order: server inserts, deletes,
            // then the three local inserts. A RemoteException or OperationApplicationException is
            // only logged, so the caller gets no sign of failure.
            contentProviderClient.applyBatch(operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Failed to apply batch", e);
        }
    }

}
