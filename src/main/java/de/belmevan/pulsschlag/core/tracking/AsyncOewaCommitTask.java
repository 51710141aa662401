/*
 * Runs one OEWA commit on an AsyncTask background thread. The tracker comes in through the
 * constructor, and doInBackground hands the single supplied map to its commit.
 */
package de.belmevan.pulsschlag.core.tracking;

import android.os.AsyncTask;

import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.Map;

public class AsyncOewaCommitTask extends AsyncTask<Map<String, Object>, Void, Void>{

    private SpringMobileOEWA spring;
    public AsyncOewaCommitTask(SpringMobileOEWA spring) {
        this.spring = spring;
    }
    @Override
    protected Void doInBackground(Map<String, Object>... params) {
        // Calling execute with zero maps or with several fails here, on the background thread.
        if(params.length != 1) throw new IllegalArgumentException("one parameter expected");
        spring.commit(params[0]);
        return null;
    }
}
