package com.lantavel.drake.bestsong;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background: AudioResolver for a live stream, AssetTagTask
 * and FileTagTask for the tags of an asset or a file. The screen keeps the running one in a
 * single field, so it can cancel it whatever its kind; a cancelled lookup calls nothing back.
 * Each kind reports through its own callback from onPostExecute, on the main thread.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
