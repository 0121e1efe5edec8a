/*
 * Captures the speedometer layout as a bitmap on the UI thread, then writes it as a JPEG both to a
 * cache file and to the caller's output stream. onPreExecute shows the result dialog and stores
 * the capture in screenshot. doInBackground encodes that stored bitmap and reports progress to the
 * dialog at 10, 30, 70 and 100. onPostExecute passes the Result to the dialog, and the dialog's
 * onOk cancels the task.
 */
package app.meter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.exatools.soundmeter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Result carries the captured bitmap, the cache file and a success flag, or null, null and false
 * on failure.
 */
public class ScreenshotTask extends AsyncTask<Void, Integer, ScreenshotTask.Result> {
    public class Result {
        public Bitmap bitmap;
        public File file;
        public boolean success;

        public Result(Bitmap bitmap, File file, boolean success) {
            this.bitmap = bitmap;
            this.file = file;
            this.success = success;
        }
    }

    private final Activity activity;
    private final OutputStream output;
    private final String title;
    private final RecordingResultDialog dialog;
    private String tempDir = Environment.getExternalStorageDirectory().toString();
    private Bitmap screenshot = null;

    public ScreenshotTask(Activity activity, String title, OutputStream output) {
        this.activity = activity;
        this.title = title;
        this.output = output;
        this.tempDir = this.tempDir + "/" + activity.getString(R.string.app_dir) + "/.temp/";
        this.dialog = new RecordingResultDialog(activity, title) {
            @Override
            public void onOk() {
                ScreenshotTask.this.cancel(true);
            }
        };
    }

    private Bitmap captureScreen() {
        final View v = activity.findViewById(R.id.speedometer_parent_layout);
        Bitmap bitmap;
        boolean progressShown = false;
        View progressLayout = v.findViewById(R.id.progress_layout);

        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            progressShown = true;
        }
        if (progressShown) {
            // Keep the progress layout out of the captured image.
            progressLayout.setVisibility(View.GONE);
        }

        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        // Copies the cache bitmap while the cache is still enabled, since the next line turns the
        // cache off.
        bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        if (progressShown) {
            progressLayout.setVisibility(View.VISIBLE);
        }

        return bitmap;
    }

    @Override
    protected Result doInBackground(Void... params) {
        publishProgress(10);
        try {
            // With no stored capture, control skips to the failed Result below.
            if (screenshot != null) {
                publishProgress(30);
                File f = new File(activity.getExternalCacheDir(), "images");
                f.mkdirs();
                // The file name is fixed, so each run overwrites the previous cache copy.
                f = new File(activity.getExternalCacheDir(), "images/screenshot.jpg");

                FileOutputStream fos = new FileOutputStream(f);
                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                publishProgress(70);
                // The task closes the caller's stream, so the caller must not write to it
                // afterwards.
                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, output);
                output.flush();
                output.close();
                publishProgress(100);
                return new Result(screenshot, f, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new Result(null, null, false);
    }

    @Override
    protected void onPostExecute(final Result result) {
        if (!this.isCancelled()) {
            this.dialog.showResult(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Only the first progress value is forwarded.
        this.dialog.setProgress(progress[0]);
    }

    public void showProgress() {
        this.dialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
        screenshot = captureScreen();
    }
}
