package splash;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for the loader of the maker's promotion dialog, whose server cannot be reached here:
 * it always reports that no dialog is available (null).
 */
public abstract class DialogLoaderTask extends AsyncTask<Void, Void, DialogResult> {
    private final boolean show;

    public DialogLoaderTask(Context context, boolean show) {
        this.show = show;
    }

    public abstract void onLoaded(DialogResult dialog, boolean show);

    @Override
    protected DialogResult doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(DialogResult dialog) {
        onLoaded(dialog, show);
    }
}
