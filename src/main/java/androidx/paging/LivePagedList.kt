/*
 * Extension that turns a DataSource.Factory into a LiveData of paged lists via
 * LivePagedListBuilder, passing the boundary callback through as given, null included.
 */
package androidx.paging

import androidx.lifecycle.LiveData

/**
 * Builds the LiveData through LivePagedListBuilder, with pageSize items a page and an optional
 * boundary callback.
 */
fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(
    pageSize: Int,
    boundaryCallback: PagedList.BoundaryCallback<Value>? = null
): LiveData<PagedList<Value>> {
    return LivePagedListBuilder(this, pageSize)
        .setBoundaryCallback(boundaryCallback)
        .build()
}
