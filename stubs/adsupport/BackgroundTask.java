package adsupport;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for the maker's remote configuration update, whose server cannot be reached here: the
 * task runs and changes nothing.
 */
public class BackgroundTask extends AsyncTask<Context, Void, Void> {
    private static boolean running;

    public BackgroundTask(byte adState) {
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected Void doInBackground(Context... contexts) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        running = false;
    }
}
