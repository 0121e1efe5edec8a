/*
 * Shows progress and then the outcome of a screenshot task in a full-screen dialog, letting the
 * user share the saved file. The owner calls setProgress while the task runs and showResult when
 * it ends; a successful result reveals the preview and the share button, a null or failed one
 * shows error text. Sharing wraps an ACTION_SEND intent carrying a FileProvider URI and the share
 * message in a chooser, and the subclass's onOk runs when OK is pressed.
 */
package app.meter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.exatools.soundmeter.R;

public abstract class RecordingResultDialog extends Dialog implements View.OnClickListener {

	private ImageView previewImage;
	private TextView titleText;
	private TextView messageText;
	private TextView okButton;
	private TextView shareButton;
	private TextView hintText;
	private View previewContainer;
	private ProgressBar progressBar;

	private final String shareMessage;

	/**
	 * Null until showResult runs; the share button checks it again before use.
	 */
	private ScreenshotTask.Result result = null;

	public RecordingResultDialog(Context context, String shareMessage) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Window feature requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_recording_result);
		this.shareMessage = shareMessage;

		// bindViews must follow setContentView, because findViewById searches the layout set
		// there.
		bindViews();
	}

	public abstract void onOk();

	/**
	 * Set progress from 0 to 100.
	 * @param progress Number.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

	/**
	 * Show result from recording.
	 * @param result {@link ScreenshotTask.Result} result of screenshot task.
	 */
	public void showResult(ScreenshotTask.Result result) {
		this.result = result;
		progressBar.setVisibility(View.GONE);
		// The failure path hides only the image and leaves the preview container and share button
		// as they were.
		if (result == null || !result.success) {
			previewImage.setVisibility(View.GONE);
			titleText.setText(getContext().getString(R.string.recording_error_title));
			messageText.setText(getContext().getString(R.string.recording_failed_message));
			messageText.setVisibility(View.VISIBLE);
			okButton.setText(getContext().getString(R.string.button_ok));
		} else {
			previewImage.setImageBitmap(result.bitmap);
			previewImage.setVisibility(View.VISIBLE);
			titleText.setText(getContext().getString(R.string.recording_saved_title));
			messageText.setText(getContext().getString(R.string.recording_saved_message));
			previewContainer.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reached when share is pressed without a successful result; unlike the failure branch of
	 * showResult it hides every preview and share view.
	 */
	private void showError() {
		previewContainer.setVisibility(View.GONE);
		hintText.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		previewImage.setVisibility(View.GONE);

		titleText.setText(getContext().getString(R.string.recording_error_title));
		messageText.setText(getContext().getString(R.string.recording_error_message));
		messageText.setVisibility(View.VISIBLE);
		okButton.setText(getContext().getString(R.string.button_ok));
	}

	private void bindViews() {
		progressBar = findViewById(R.id.recording_progress_bar);
		// Sets the 0–100 scale that setProgress expects.
		progressBar.setMax(100);
		progressBar.setProgress(0);

		previewImage = findViewById(R.id.preview_image);
		titleText = findViewById(R.id.recording_title_text);
		messageText = findViewById(R.id.message_text);
		previewContainer = findViewById(R.id.preview_container);
		okButton = findViewById(R.id.ok_button);
		hintText = findViewById(R.id.hint_text);
		shareButton = findViewById(R.id.share_button);
		okButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button:
				onOk();
				dismiss();
				break;
			case R.id.share_button:
				if (result == null || !result.success) {
					showError();
					break;
				}
				Uri uri = FileProvider.getUriForFile(getContext(), "com.exatools.soundmeter.fileprovider", result.file);
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// Any MIME type, so every app able to receive a stream can be offered.
				sendIntent.setType("*/*");
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				// Same effect as Intent.createChooser: the chooser carries the send intent and its
				// title.
				Intent i = new Intent(Intent.ACTION_CHOOSER);
				i.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.recording_share_chooser_title));
				i.putExtra(Intent.EXTRA_INTENT, sendIntent);
				getContext().startActivity(i);

				dismiss();
				break;
		}
	}

}
