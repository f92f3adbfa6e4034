/*
 * Picasso downloader that sends images hosted on the director's local address through
 * ConnectionBroker, so they can take a remote route when that address is unreachable. Every other
 * URI goes to the standard URL connection downloader.
 */
package com.galdetix.connection;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ConnectionBrokerHttpDownLoader extends UrlConnectionDownloader {

    private ConnectionBroker mBroker;

    public ConnectionBrokerHttpDownLoader(Context context, ConnectionBroker broker) {
        super(context);
        mBroker = broker;
    }

    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {

        if (uri.getHost() != null && uri.getHost().equals(mBroker.getLocalAddress())) {
            InputStream stream = mBroker.getImageHttpConnection(new URL(uri.toString())).getInputStream();
            // Reports the body as not loaded from cache and of unknown length (-1). networkPolicy
            // is not applied on this path.
            return new Downloader.Response(stream, false, -1L);
        }

        return super.load(uri, networkPolicy);
    }

}
