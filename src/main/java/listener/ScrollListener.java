/*
 * Callback receiving a ScrollViewExt's new and old positions l, t, oldl, oldt.
 */
package listener;

import com.rennenia.soundmeter.view.ScrollViewExt;

public interface ScrollListener {
    void onScrollChanged(ScrollViewExt view, int l, int t, int oldl, int oldt);
}
