package unnamed;

import java.io.Closeable;

/**
 * Null-safe equality and closing a resource after a failure.
 */
public class LangUtils {

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Closes the resource; a failure to close is added to cause as suppressed. With no cause, a
     * close failure propagates.
     */
    public static void closeFinally(Closeable resource, Throwable cause) throws java.io.IOException {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
