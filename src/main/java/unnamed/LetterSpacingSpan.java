/*
 * Applies one letter spacing, in ems as TextPaint defines it, to both drawing and measuring, so
 * measured width matches what is drawn.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class LetterSpacingSpan
        extends MetricAffectingSpan {

    public final float spacing;

    public LetterSpacingSpan(float spacing) {
        this.spacing = spacing;
    }

    @Override
    public final void updateDrawState(TextPaint tp) {
        tp.setLetterSpacing(spacing);
    }

    @Override
    public final void updateMeasureState(TextPaint tp) {
        tp.setLetterSpacing(spacing);
    }

}
