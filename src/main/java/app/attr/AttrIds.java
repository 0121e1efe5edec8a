/*
 * Exposes the CustomFontTextView styleable attribute array as a constant.
 */
package app.attr;

import com.rennenia.soundmeter.R;

public final class AttrIds {
    public static final int[] customFontTextView = R.styleable.CustomFontTextView;

    private AttrIds() {
    }
}
