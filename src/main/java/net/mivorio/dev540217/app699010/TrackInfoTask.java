package net.mivorio.dev540217.app699010;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so an activity keeps whichever one runs in one field
 * and cancels it from there. A cancelled task tells its listener nothing: AsyncTask skips
 * onPostExecute once cancel has been called.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
