/*
 * Registers a content observer for one URI, then sends the animator duration scale to the sink
 * after each signal from the callback, unregistering when the loop ends, throws or is cancelled.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Settings

class AnimatorScaleObserver(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val observer: SettingsObserver,
    private val callback: ObserverCallback,
    private val context: Context
) {
    suspend fun run(scope: ScaleSink) {
        resolver.registerContentObserver(uri, false, observer)
        try {
            // Re-reads the animator duration scale each time a change is signalled.
            val changes = SignalIterator(callback)
            while (changes.hasNext()) {
                changes.next()
                // A missing setting yields 1.0, the default passed here.
                scope.send(Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f))
            }
        } finally {
            resolver.unregisterContentObserver(observer)
        }
    }
}
