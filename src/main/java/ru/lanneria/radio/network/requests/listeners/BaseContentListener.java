/*
 * Holds the ContentProviderClient that subclass response listeners write results through, set once
 * at construction.
 */
package ru.lanneria.radio.network.requests.listeners;

import android.content.ContentProviderClient;

abstract class BaseContentListener {

    final ContentProviderClient contentProviderClient;

    BaseContentListener(ContentProviderClient contentProviderClient) {
        this.contentProviderClient = contentProviderClient;
    }

}
