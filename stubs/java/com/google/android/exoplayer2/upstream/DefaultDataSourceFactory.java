package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: hands every URI to the HTTP factory it wraps. */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener listener,
            DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return baseDataSourceFactory.createDataSource();
    }
}
