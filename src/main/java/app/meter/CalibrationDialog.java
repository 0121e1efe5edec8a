/*
 * Runs a microphone calibration flow in a full-screen dialog with three swappable panels: a start
 * panel, an adjust panel for stepping an offset by hand, and a result panel that measures for
 * three seconds and derives the offset from a 25 dB reference. The owner feeds readings through
 * onLevelSample, and the subclass receives the chosen offset through onSave and also supplies
 * onCancel and showMessage. The current panel, the offset and the cancel flag round-trip through
 * saveState and the int[] constructor, and the starting offset comes from the "calibration"
 * preference.
 */
package app.meter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.exatools.soundmeter.R;

import common.AppPrefsUtil;

public abstract class CalibrationDialog extends Dialog implements View.OnClickListener {

	/**
	 * Reference level for the automatic measurement: offset = 25 − mean reading, so a mean of 32.4
	 * gives −7.4, truncated toward zero to −7.
	 */
	private final float baseDb = 25;

	/**
	 * Elapsed milliseconds within this window are also written straight into the progress bar.
	 */
	private final long sampleWindowMs = 3000;

	private final int stateIdle = 0;

	private final int stateAdjusting = 1;

	private final int stateResult = 2;

	private RelativeLayout contentLayout;
	private View startPanel;
	private View adjustPanel;
	private View resultPanel;
	private TextView confirmButton;
	private TextView cancelButton;
	private TextView titleText;

	private ProgressBar progressBar;
	private TextView resultText;
	private TextView levelText;
	private TextView signText;
	private TextView offsetText;
	private TextView resultLevelText;

	private int state = stateIdle;

	/**
	 * Offset in dB added to readings; the buttons and the measurement keep it within −40..40.
	 */
	private int offsetDb = 0;

	private int sampleCount = 0;

	private float sampleSum;

	/**
	 * Measurement phase: 0 means idle, −1 (set by the restart button) means start on the next
	 * sample, and a positive value is the wall-clock start time.
	 */
	private long startTimeMs = 0;

	boolean withCalibration;

	public CalibrationDialog(Context context, boolean withCalibration) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// requestWindowFeature must precede setContentView, since Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_calibration);
		this.withCalibration = withCalibration;

		contentLayout = findViewById(R.id.content_layout);

		confirmButton = findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		titleText = findViewById(R.id.title_text);

		LayoutInflater inflater = getLayoutInflater();

		// Panels are inflated once with attachToRoot false and then swapped in and out of
		// contentLayout by the show methods, so the listeners wired here survive panel changes.
		startPanel = inflater.inflate(R.layout.calibration_start_panel, contentLayout, false);
		adjustPanel = inflater.inflate(R.layout.calibration_adjust_panel, contentLayout, false);
		resultPanel = inflater.inflate(R.layout.calibration_result_panel, contentLayout, false);

		startPanel.findViewById(R.id.start_button).setOnClickListener(this);
		startPanel.findViewById(R.id.result_button).setOnClickListener(this);
		adjustPanel.findViewById(R.id.up_button).setOnClickListener(this);
		adjustPanel.findViewById(R.id.down_button).setOnClickListener(this);
		resultPanel.findViewById(R.id.restart_button).setOnClickListener(this);

		progressBar = resultPanel.findViewById(R.id.progress_bar);
		resultText = resultPanel.findViewById(R.id.result_text);
		levelText = adjustPanel.findViewById(R.id.level_text);
		signText = adjustPanel.findViewById(R.id.sign_text);
		offsetText = adjustPanel.findViewById(R.id.offset_text);
		resultLevelText = adjustPanel.findViewById(R.id.result_level_text);

		contentLayout.addView(startPanel);
		cancelButton.setVisibility(withCalibration ? View.VISIBLE : View.GONE);

		offsetDb = AppPrefsUtil.getPreferences(getContext())
				.getInt("calibration", 0);
		if (offsetDb == 0) {
			startPanel.findViewById(R.id.clear_button).setVisibility(View.GONE);
		} else {
			startPanel.findViewById(R.id.clear_button).setOnClickListener(this);
		}
	}

	public CalibrationDialog(Context context, int[] state) {
		// Restores from saveState's layout {state, offset, withCalibration as 1 or 0}; the
		// delegated constructor first loads the preference offset, which the saved offset then
		// replaces.
		this(context, state[2] == 1);
		offsetDb = state[1];
		this.state = state[0];
		if (state[0] == stateAdjusting) {
			showAdjust();
		} else if (this.state == stateResult) {
			showResult();
		}
	}

	private void showResult() {
		contentLayout.removeView(startPanel);
		state = stateResult;
		titleText.setText(R.string.title_calibration_result);
		confirmButton.setText(R.string.button_save);
		cancelButton.setText(R.string.button_cancel);
		contentLayout.addView(resultPanel);
		cancelButton.setVisibility(View.VISIBLE);
	}

	private void showStart() {
		if (state == stateAdjusting) {
			contentLayout.removeView(adjustPanel);
		} else {
			contentLayout.removeView(resultPanel);
		}
		state = stateIdle;
		cancelButton.setVisibility(withCalibration ? View.VISIBLE : View.GONE);
		titleText.setText(R.string.calibrate_mic);
		confirmButton.setText(R.string.close);
		cancelButton.setText(R.string.calibrate);

		contentLayout.addView(startPanel);
		// The clear button hides itself when clicked, so it is shown again here whenever the
		// offset is non-zero.
		if (offsetDb == 0) {
			startPanel.findViewById(R.id.clear_button).setVisibility(View.GONE);
		} else {
			View clearButton = startPanel.findViewById(R.id.clear_button);
			clearButton.setVisibility(View.VISIBLE);
			clearButton.setOnClickListener(this);
		}
	}

	private void showAdjust() {
		contentLayout.removeView(startPanel);
		state = stateAdjusting;
		titleText.setText(R.string.fine_tune);
		confirmButton.setText(R.string.button_save);
		cancelButton.setText(R.string.button_cancel);

		contentLayout.addView(adjustPanel);

		signText.setText(offsetDb < 0 ? " - " : " + ");
		offsetText.setText(" " + Math.abs(offsetDb) + " ");
		cancelButton.setVisibility(View.VISIBLE);
	}

	public int[] saveState() {
		return new int[] { state, offsetDb, withCalibration ? 1 : 0 };
	}

	public abstract void showMessage(String msg);

	public abstract void onSave(int offset);

	/**
	 * Samples are ignored while idle; in the adjust state the raw and offset-corrected levels are
	 * both truncated, e.g. 61.8 with offset −7 shows 61dB and 54dB.
	 */
	public void onLevelSample(float value) {
		if (state == stateAdjusting) {
			levelText.setText((int) value + "dB");
			resultLevelText.setText((int)(value + offsetDb) + "dB");
		} else if (state == stateResult) {
			if (startTimeMs == -1) {
				startTimeMs = System.currentTimeMillis();
				progressBar.setVisibility(View.VISIBLE);
				resultText.setVisibility(View.GONE);
				sampleCount = 0;
				sampleSum = 0;
			} else if (startTimeMs > 0) {

				long dt = System.currentTimeMillis() - startTimeMs;
				if (dt <= sampleWindowMs) {
					progressBar.setProgress((int) dt);
					sampleCount++;
					sampleSum += value;
				} else {
					// Progress bar visibility marks an unfinished measurement, so the result is
					// computed once; later samples fall through until the restart button arms a
					// new run.
					if (progressBar.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.GONE);
						resultText.setText(sampleCount > 0 ? R.string.mic_calibrated : R.string.mic_not_calibrated);
						resultText.setVisibility(View.VISIBLE);

						// With no samples the previous offset stays, and it is still clamped
						// below.
						if (sampleCount > 0) {
							offsetDb = (int) (baseDb - (sampleSum / sampleCount));
						}
						if (offsetDb < -40) {
							offsetDb = -40;
						} else if (offsetDb > 40) {
							offsetDb = 40;
						}
					}
				}
			}
		}
	}

	public abstract void onCancel();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// On the start panel confirm only closes; on the other panels it first hands the
			// current offset to onSave.
			case R.id.confirm_button:
				if (state == stateIdle) {
					dismiss();
				} else {
					onSave(offsetDb);
					dismiss();
				}
				break;
			// On the start panel cancel ends the dialog through onCancel; elsewhere it returns to
			// the start panel without calling onSave.
			case R.id.cancel_button:
				if (state == stateIdle) {
					onCancel();
					dismiss();
				} else {
					showStart();
				}
				break;
			case R.id.start_button:
				showAdjust();
				break;
			case R.id.restart_button:
				startTimeMs = -1;
				break;
			case R.id.result_button:
				showResult();
				break;
			case R.id.up_button:
				// Steps of 1 dB, refused at the limits so the offset never leaves −40..40.
				if (offsetDb < 40) {
					offsetDb += 1;
					signText.setText(offsetDb >= 0 ? " + " : " - ");
					offsetText.setText(" " + Math.abs(offsetDb) + " ");
				}
				break;
			case R.id.down_button:
				if (offsetDb > -40) {
					offsetDb -= 1;
					signText.setText(offsetDb >= 0 ? " + " : " - ");
					offsetText.setText(" " + Math.abs(offsetDb) + " ");
				}
				break;
			case R.id.clear_button:
				// Clearing saves 0 at once through onSave, without waiting for confirm, then hides
				// the clicked button.
				offsetDb = 0;
				onSave(0);
				showMessage(getContext().getString(R.string.calibration_cleared));
				v.setVisibility(View.GONE);
				break;
		}
	}

}
