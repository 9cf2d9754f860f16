package com.cydevia.lagujudika;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups: one runs at a time, and the screen can cancel it.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
