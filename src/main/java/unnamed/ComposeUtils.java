package unnamed;

import androidx.compose.runtime.RecomposeScopeImplKt;

/** Compose runtime helpers that Kotlin code may not call directly. */
public final class ComposeUtils {
    private ComposeUtils() {
    }

    /**
     * The changed flags for restarting a composable (Compose's updateChangedFlags): a slot marked
     * "different" becomes "same", since the first call already compared it; others stay.
     */
    public static int updateChangedFlags(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
