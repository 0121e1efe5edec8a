package splash;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the maker's promotion dialog, whose content comes from a server that cannot be
 * reached here.
 */
public class DialogResult extends Dialog {
    public DialogResult(Context context) {
        super(context);
    }
}
