package com.calvotro.marshmello.songs;

import android.os.AsyncTask;

/**
 * A background look-up behind the track-info dialog: the live-stream status (MetadataTask) or
 * the tags of a file (AssetInfoTask, MetadataFetcher). A screen holds the running one as a
 * LoadingTask and cancels it when the dialog goes; a cancelled task calls back nothing.
 */
abstract class LoadingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
