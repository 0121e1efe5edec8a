/*
 * Abstract full-screen yes/no dialog: the subclass supplies onConfirm and onDecline, and each
 * button runs its callback before dismissing the dialog.
 */
package app.meter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.exatools.soundmeter.R;

public abstract class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	public abstract void onConfirm();

	public abstract void onDecline();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);

		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
				dismiss();
			}
		});

		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDecline();
				dismiss();
			}
		});
	}



}
