package recom;

import android.content.Context;

/**
 * Stand-in for the maker's recommendation sync, whose server cannot be reached here: the thread
 * ends at once.
 */
public class RecomSync extends Thread {
    public RecomSync(Context context) {
    }
}
