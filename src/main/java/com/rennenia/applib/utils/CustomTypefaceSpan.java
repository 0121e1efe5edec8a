/*
 * Applies a given Typeface object to a span of text for both drawing and measuring, where
 * TypefaceSpan normally selects by family name. It simulates any bold or italic style the text
 * already had that the new typeface lacks.
 */
package com.rennenia.applib.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    //<editor-fold desc="Fields">
    private final Typeface typeface;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }
    //</editor-fold>

    //<editor-fold desc="TypefaceSpan">

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
    //</editor-fold>

    //<editor-fold desc="Private Methods">
    private static void applyTypeface(Paint paint, Typeface tf) {

        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as plain style 0.
        int oldStyle = old == null ? 0 : old.getStyle();

        // styles the old typeface had but the new one lacks are faked
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
    //</editor-fold>

}
