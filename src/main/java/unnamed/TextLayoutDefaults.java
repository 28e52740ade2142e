/*
 * Holds the default text alignment, Android's normal start-side layout alignment.
 */
package unnamed;

import android.text.Layout;

public abstract class TextLayoutDefaults {

    public static final Layout.Alignment DEFAULT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;

}
