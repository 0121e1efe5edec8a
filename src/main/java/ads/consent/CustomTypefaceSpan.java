/*
 * Text span that draws with a given Typeface object rather than a family name; both draw and
 * measure paths apply the same typeface, so text width matches what is drawn. When the new
 * typeface lacks bold or italic that the paint already had, it fakes them.
 */
package ads.consent;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    /**
     * Worked case: old BOLD_ITALIC (3), new NORMAL (0) gives toRemove 3, so fake bold and a -0.25
     * skew; old BOLD, new BOLD gives 0 and no change. typeface must be non-null.
     */
    private static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
        int newStyle = typeface.getStyle();

        // Fake the bold and italic styles the old typeface had but the new one lacks
        int toRemove = oldStyle & (~newStyle);
        if ((toRemove & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((toRemove & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
