/*
 * Abstract AlertDialog with the exit message and yes/no buttons. Subclasses supply onConfirm,
 * which runs on yes, while no only dismisses the dialog. The message and labels are read once in
 * the constructor.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.rennenia.soundmeter.R;

/**
 * Asks before leaving; yes calls onConfirm.
 */
public abstract class ExitDialog extends AlertDialog {

    public ExitDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.exit_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.yes), (dialog, which) -> onConfirm());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.no), (dialog, which) -> dismiss());
    }

    public abstract void onConfirm();
}
