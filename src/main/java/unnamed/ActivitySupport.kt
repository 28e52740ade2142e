/*
 * Adapters that connect the activity to the Compose and lifecycle libraries. ComposeHostView holds
 * content that can be set after construction. Static lookups find the lifecycle owner and
 * view-model-store owner of a view tree. ViewModelFactoryLambda supplies the activity's store,
 * factory or extras, and LazyViewModelProvider uses those to create the view model on first
 * access. ActivityLambda composes the main screen from the activity's view model.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.AbstractComposeView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

open class ComponentActivityBase : ComponentActivity()

/** A ComposeView whose content MainActivity sets. */
class ComposeHostView(context: Context) : AbstractComposeView(context) {
    /**
     * The content is held in snapshot state, so setting new content while composed recomposes
     * Content.
     */
    private val content = mutableStateOf<(@Composable () -> kotlin.Unit)?>(null)

    /**
     * This stays false until setContent is called, so attaching the view earlier creates no
     * composition.
     */
    override var shouldCreateCompositionOnAttachedToWindow = false
        private set

    fun setContent(content: @Composable () -> kotlin.Unit) {
        shouldCreateCompositionOnAttachedToWindow = true
        this.content.value = content
        // If the view is already attached, the composition is created at once; otherwise it waits
        // until attachment, since the flag is now true.
        if (isAttachedToWindow) createComposition()
    }

    @Composable
    override fun Content() {
        // Nothing is composed while the content is still null.
        content.value?.invoke()
    }
}

object LayoutParamsDefaults {
    @JvmField
    val defaultParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

object KClassLookup {
    @JvmStatic
    fun forClass(type: Class<out ViewModel>): KClass<out ViewModel> = type.kotlin
}

/** The activity's view model, made on first use from its store, factory and creation extras. */
@Suppress("UNCHECKED_CAST")
class LazyViewModelProvider(
    type: KClass<out ViewModel>,
    storeProducer: Function0<Any?>,
    factoryProducer: Function0<Any?>,
    extrasProducer: Function0<Any?>,
) : Lazy<ViewModel> by ViewModelLazy(
    type as KClass<ViewModel>,
    storeProducer as () -> ViewModelStore,
    factoryProducer as () -> ViewModelProvider.Factory,
    extrasProducer as () -> CreationExtras,
)

/** Mode 0 gives the activity's default factory, 1 its view-model store, 2 its default creation extras. */
class ViewModelFactoryLambda(private val activity: ComponentActivity, private val mode: Byte) : Function0<Any?> {
    /**
     * Any mode other than 0 or 1 yields the default creation extras.
     */
    override fun invoke(): Any? = when (mode.toInt()) {
        0 -> activity.defaultViewModelProviderFactory
        1 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}

object ViewModelStoreLookup {
    @JvmStatic
    fun getViewModelStoreOwner(view: View): ViewModelStoreOwner? = view.findViewTreeViewModelStoreOwner()
}

object ViewTreeLifecycle {
    @JvmStatic
    fun getLifecycleOwner(view: View): LifecycleOwner? = view.findViewTreeLifecycleOwner()

    /** The values block reads, as snapshot state changes them. */
    @JvmStatic
    fun snapshots(block: () -> Any?): Flow<Any?> = snapshotFlow(block)
}

/**
 * A composable lambda of the activity's: mode 8 composes the app's screen. It is also a coroutine
 * context element, as the flow code that shares its name uses it.
 */
class ActivityLambda(@JvmField val owner: Any?, @JvmField val mode: Byte) :
    AbstractCoroutineContextElement(Key), Function2<Composer, Int, kotlin.Unit> {

    /**
     * Because the companion is the key, context[ActivityLambda] finds this element in a coroutine
     * context.
     */
    companion object Key : CoroutineContext.Key<ActivityLambda>

    override fun invoke(composer: Composer, changed: Int) {
        /**
         * invoke never reads mode, so it always composes the screen. owner must be a MainActivity,
         * or the cast throws.
         */
        val screen: @Composable () -> kotlin.Unit = { MainScreen((owner as com.galmetec.app.MainActivity).viewModel) }
        /**
         * The composable lambda is called directly with the caller's composer and changed flags.
         */
        @Suppress("UNCHECKED_CAST")
        (screen as (Composer, Int) -> kotlin.Unit).invoke(composer, changed)
    }
}
