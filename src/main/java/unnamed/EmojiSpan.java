/*
 * Renders one glyph as a replacement span. getSize scales the glyph's stored metrics to the
 * paint's line height and caches the resulting width and scale. draw then paints an optional
 * background rectangle of that width, followed by the glyph's two chars in the glyph's typeface.
 * The background color comes from other character spans over the same range, applied to a reused
 * TextPaint.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;

import java.nio.ByteBuffer;

public final class EmojiSpan
        extends ReplacementSpan {

    public final Paint.FontMetricsInt fontMetrics;

    public final Rasterizer rasterizer;

    public TextPaint textPaint;

    /**
     * Set by getSize and -1 until then; draw uses it for the background rectangle's width.
     */
    public short width;

    /**
     * Ratio of the paint's line height to the glyph's stored height, recomputed on each getSize.
     */
    public float scale = 1.0F;

    public EmojiSpan(Rasterizer rasterizer) {
        this.fontMetrics = new Paint.FontMetricsInt();
        this.width = -1;
        ArgChecks.checkNotNull(rasterizer, "rasterizer cannot be null");
        this.rasterizer = rasterizer;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end,
                           float x, int top, int y, int bottom, Paint paint) {
        TextPaint textPaint = findBackground(text, start, end, paint);

        Paint drawPaint = textPaint;

        // The paint's color and style are restored after the fill because the same paint object
        // then draws the glyph.
        if (drawPaint != null && textPaint.bgColor != 0) {
            float right = x + width;
            int color = drawPaint.getColor();
            Paint.Style style = drawPaint.getStyle();
            drawPaint.setColor(textPaint.bgColor);
            drawPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, top, right, bottom, drawPaint);
            drawPaint.setStyle(style);
            drawPaint.setColor(color);
        }

        TraceSession.current();

        float f = y;

        if (drawPaint == null) {
            drawPaint = paint;
        }

        Typeface glyphTypeface = this.rasterizer.glyph.typeface;
        Typeface typeface = drawPaint.getTypeface();
        drawPaint.setTypeface(glyphTypeface);

        // Each glyph takes two chars in the shared array, e.g. index 3 draws chars 6 and 7.
        int charStart = this.rasterizer.index * 2;

        canvas.drawText(this.rasterizer.glyph.chars, charStart, 2, x, f, drawPaint);
        drawPaint.setTypeface(typeface);

    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt fontMetrics = this.fontMetrics;

        paint.getFontMetricsInt(fontMetrics);

        // E.g. ascent -40 and descent 10 give a line height of 50. With a stored height of 100 and
        // width of 120, the scale is 0.5 and the width 60, truncated to a short. A zero field
        // offset yields a value of 0.
        float lineHeight = (float) Math.abs(fontMetrics.descent - fontMetrics.ascent) * 1.0F;

        MetadataTable heightTable = this.rasterizer.table();
        int heightOffset = heightTable.offset(14);
        this.scale = lineHeight / (float) (heightOffset != 0
                ? ((ByteBuffer) heightTable.buffer).getShort(heightOffset + heightTable.position)
                : (short) 0);

        // the height is read once more, the value is not used
        MetadataTable scaledTable = this.rasterizer.table();
        int scaledOffset = scaledTable.offset(14);
        if (scaledOffset != 0) {
            ((ByteBuffer) scaledTable.buffer).getShort(scaledOffset + scaledTable.position);
        }

        MetadataTable widthTable = this.rasterizer.table();
        int widthOffset = widthTable.offset(12);
        this.width = (short) (int) ((float) (widthOffset != 0
                ? ((ByteBuffer) widthTable.buffer).getShort(widthOffset + widthTable.position)
                : (short) 0) * this.scale);
        int width = this.width;
        // Copying the paint's metrics into fm keeps the line height unchanged by the span.
        if (fm != null) {
            fm.ascent = fontMetrics.ascent;
            fm.descent = fontMetrics.descent;
            fm.top = fontMetrics.top;
            fm.bottom = fontMetrics.bottom;
        }

        return width;
    }

    /**
     * When other spans cover the range, paint is copied into the cached textPaint and each
     * non-metric span's draw state is applied; this is how a background color span sets bgColor.
     * This span, a ReplacementSpan and so a MetricAffectingSpan, is skipped. Otherwise paint is
     * returned if it is a TextPaint, else null.
     */
    private TextPaint findBackground(CharSequence spanned, int start, int end, Paint paint) {

        TextPaint result;

        if (spanned instanceof Spanned) {
            CharacterStyle[] spans = ((Spanned) spanned).getSpans(start, end, CharacterStyle.class);

            if (spans.length != 0 && (spans.length != 1 || spans[0] != this)) {

                TextPaint textPaint = this.textPaint;
                if (textPaint == null) {
                    textPaint = new TextPaint();
                    this.textPaint = textPaint;
                }

                textPaint.set(paint);

                for (int i = 0; i < spans.length; ++i) {

                    CharacterStyle span = spans[i];
                    if (!(span instanceof MetricAffectingSpan)) {

                        span.updateDrawState(textPaint);
                    }
                }

                result = textPaint;
            } else if (paint instanceof TextPaint) {
                result = (TextPaint) paint;
            } else {

                result = null;
            }
        } else if (paint instanceof TextPaint) {
            result = (TextPaint) paint;
        } else {

            result = null;
        }

        return result;
    }

}
