package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Tells from the resources whether the night theme is on. */
class BarStyleLambda(private val mode: Byte) : Function1<Resources, Boolean> {
    override fun invoke(resources: Resources): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/** A system bar's scrim for the light and the dark theme, and how the theme is told. */
class SystemBarStyleLight(
    @JvmField val lightScrim: Int,
    @JvmField val darkScrim: Int,
    @JvmField val detectDarkMode: Function1<Resources, Boolean>,
) {
    fun scrim(isDark: Boolean): Int = if (isDark) darkScrim else lightScrim
}

/** Draws the activity behind transparent system bars (SDK 26 and 27). */
@SuppressLint("NewApi")
open class EdgeToEdgeHandler {
    open fun apply(
        statusBarStyle: SystemBarStyleLight, navigationBarStyle: SystemBarStyleLight, window: Window, view: View,
        statusBarIsDark: Boolean, navigationBarIsDark: Boolean,
    ) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.scrim(statusBarIsDark)
        window.navigationBarColor = navigationBarStyle.scrim(navigationBarIsDark)
        WindowInsetsControllerCompat(window, view).run {
            isAppearanceLightStatusBars = !statusBarIsDark
            isAppearanceLightNavigationBars = !navigationBarIsDark
        }
    }

    /** Lets the content reach into the display cutout; before SDK 28 there is none to set. */
    open fun setUp(window: Window) {
    }
}

@SuppressLint("NewApi")
open class EdgeToEdgeHandlerApi28 : EdgeToEdgeHandler() {
    override fun setUp(window: Window) {
        DisplayCutoutHelper.setShortEdgesCutoutMode(window.attributes)
    }
}

/** From SDK 29 the system enforces no contrast of its own behind the bars. */
@SuppressLint("NewApi")
open class EdgeToEdgeHandlerApi29 : EdgeToEdgeHandlerApi28() {
    override fun apply(
        statusBarStyle: SystemBarStyleLight, navigationBarStyle: SystemBarStyleLight, window: Window, view: View,
        statusBarIsDark: Boolean, navigationBarIsDark: Boolean,
    ) {
        super.apply(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark)
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
}

@SuppressLint("NewApi")
open class EdgeToEdgeHandlerApi30 : EdgeToEdgeHandlerApi29() {
    override fun setUp(window: Window) {
        DisplayCutoutHelper.setAlwaysCutoutMode(window.attributes)
    }
}

class EdgeToEdgeHandlerApi35 : EdgeToEdgeHandlerApi30()

object EdgeToEdgeStore {
    @JvmField
    val scrimLight = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)

    @JvmField
    val scrimDark = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    /** The handler picked for this process. */
    @JvmField
    var instance: EdgeToEdgeHandler? = null
}

/** Applies the bar styles to the activity's window for the current theme. */
class EdgeToEdgeRunnable(
    private val handler: EdgeToEdgeHandler,
    private val statusBarStyle: SystemBarStyleLight,
    private val navigationBarStyle: SystemBarStyleLight,
    private val activity: ComponentActivity,
    private val view: View,
) : Runnable {
    override fun run() {
        handler.apply(
            statusBarStyle, navigationBarStyle, activity.window, view,
            statusBarStyle.detectDarkMode(view.resources), navigationBarStyle.detectDarkMode(view.resources),
        )
    }
}

/** The hidden helper view on the decor view: applies the styles again when the theme changes. */
class EdgeToEdgeDecorView(private val runnable: Runnable, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runnable.run()
    }
}
