package unnamed;

import android.text.Layout;

public abstract class TextAlignments {
    public static final Layout.Alignment alignLeft;
    public static final Layout.Alignment alignRight;

    static {
        // ALIGN_LEFT and ALIGN_RIGHT are found by name. If either is absent, it falls back to
        // ALIGN_NORMAL.
        Layout.Alignment[] values = Layout.Alignment.values();
        Layout.Alignment left = Layout.Alignment.ALIGN_NORMAL;
        Layout.Alignment right = left;
        for (Layout.Alignment alignment : values) {
            if (LangUtils.areEqual(alignment.name(), "ALIGN_LEFT")) {
                left = alignment;
            } else if (LangUtils.areEqual(alignment.name(), "ALIGN_RIGHT")) {
                right = alignment;
            }
        }
        alignLeft = left;
        alignRight = right;
    }
}
