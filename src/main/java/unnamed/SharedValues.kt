package unnamed

import android.graphics.Bitmap

/** The registry behind the file-level localOwner; nothing reads members of it. */
class OwnerRegistry

/** The shared empty placeholder state. */
class PlaceholderState

/** The shared empty layout cache. */
class LayoutCache

/** A function that returns its argument. kind numbers the merged lambda it stands for. */
class IdentityLambda(@JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = value
}

/** A store keyed by ascending longs: the first size entries of keys and values are in use. */
class LongKeyedStore(@JvmField val size: Int, @JvmField val keys: LongArray, @JvmField val values: Array<Any>)

/** An image backed by a platform bitmap. */
class PlatformImage(@JvmField val bitmap: Bitmap)
