package unnamed;

import android.text.StaticLayout;
import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void setAlwaysCutoutMode(WindowManager.LayoutParams layoutParams) {
        // 3 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, available from API 30.
        layoutParams.layoutInDisplayCutoutMode = 3;
    }

    public static void setLineSpacingFromFallbacks(StaticLayout.Builder builder) {
        builder.setUseLineSpacingFromFallbacks(true);
    }

    public static void setShortEdgesCutoutMode(WindowManager.LayoutParams layoutParams) {
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, from API 28.
        layoutParams.layoutInDisplayCutoutMode = 1;
    }
}
