package unnamed;

import android.text.Layout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;

public abstract class TextLayoutDefaults {

    /**
     * ALIGN_NORMAL aligns to the start of the text direction, not always to the left.
     */
    public static final Layout.Alignment DEFAULT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;

    static {
        TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
    }

}
