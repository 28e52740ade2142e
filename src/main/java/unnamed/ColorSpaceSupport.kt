package unnamed

import androidx.compose.ui.graphics.colorspace.TransferParameters
import androidx.compose.ui.graphics.colorspace.WhitePoint

typealias WhitePointSpec = WhitePoint

/** The white point as XYZ, scaled so that Y = 1. */
fun WhitePoint.toXyz(): FloatArray = floatArrayOf(x / y, 1.0f, (1.0f - x - y) / y)

/** A chromatic adaptation transform, as a column-major 3x3 matrix. */
class ChromaticAdaptation(@JvmField val matrix: FloatArray) {
    companion object {
        /** The Bradford transform. */
        @JvmField
        val DEFAULT_ADAPTATION: ChromaticAdaptation = ChromaticAdaptation(
            floatArrayOf(0.8951f, -0.7502f, 0.0389f, 0.2664f, 1.7135f, -0.0685f, -0.1614f, 0.0367f, 1.0296f)
        )
    }
}

/** A color space: converts its 3-component values to and from CIE XYZ. model is a packed color model id. */
abstract class ColorSpaceDef(@JvmField val name: String, @JvmField val model: Long, @JvmField val id: Int) {
    abstract fun toXyz(v: FloatArray): FloatArray

    abstract fun fromXyz(v: FloatArray): FloatArray

    companion object {
        /** The packed id of the RGB color model. */
        const val RGB_MODEL: Long = 12884901888L
    }
}

/**
 * An RGB space: transform maps linear RGB to XYZ under whitePoint; eotf linearizes encoded values
 * and oetf encodes linear ones, both clamped to [min, max].
 */
class RgbSpace(
    name: String,
    @JvmField val primaries: FloatArray,
    @JvmField val whitePoint: WhitePointSpec,
    @JvmField val transform: FloatArray,
    @JvmField val oetf: (Double) -> Double,
    @JvmField val eotf: (Double) -> Double,
    @JvmField val min: Float,
    @JvmField val max: Float,
    @JvmField val transferParameters: TransferParameters?,
    id: Int,
) : ColorSpaceDef(name, RGB_MODEL, id) {
    @JvmField
    val inverseTransform: FloatArray = invertMatrix3(transform)

    /** Linearizes v in place. */
    fun toLinear(v: FloatArray): FloatArray {
        for (index in 0 until 3) {
            v[index] = eotf(v[index].coerceIn(min, max).toDouble()).toFloat()
        }
        return v
    }

    /** Encodes linear v in place. */
    fun fromLinear(v: FloatArray): FloatArray {
        for (index in 0 until 3) {
            v[index] = oetf(v[index].toDouble()).toFloat().coerceIn(min, max)
        }
        return v
    }

    override fun toXyz(v: FloatArray): FloatArray = transformVector3(transform, toLinear(v))

    override fun fromXyz(v: FloatArray): FloatArray = fromLinear(transformVector3(inverseTransform, v))
}

/**
 * Converts values from source to destination through XYZ; RGB spaces are first adapted to the
 * reference white point. renderIntent is the packed intent (0 perceptual, 1 relative).
 */
open class SpaceConnector(
    @JvmField val source: ColorSpaceDef,
    @JvmField val destination: ColorSpaceDef,
    @JvmField val renderIntent: Int,
) {
    private val adaptedSource by lazy { adaptToWhitePoint(source) }
    private val adaptedDestination by lazy { adaptToWhitePoint(destination) }

    /** Converts v (3 components) in place where possible and returns the result. */
    open fun transform(v: FloatArray): FloatArray = adaptedDestination.fromXyz(adaptedSource.toXyz(v))
}

/** Connects a space to itself: values pass through unchanged. */
class IdentityConnector(source: ColorSpaceDef, destination: ColorSpaceDef, renderIntent: Int) :
    SpaceConnector(source, destination, renderIntent) {
    override fun transform(v: FloatArray): FloatArray = v
}

/** Connects two RGB spaces with one 3x3 matrix between their linear values. */
class RgbSpaceConnector(private val rgbSource: RgbSpace, private val rgbDestination: RgbSpace) :
    SpaceConnector(rgbSource, rgbDestination, 0) {
    private val matrix: FloatArray =
        if (isNearlyEqual(rgbSource.whitePoint, rgbDestination.whitePoint)) {
            multiplyMatrix3(rgbDestination.inverseTransform, rgbSource.transform)
        } else {
            // Both sides meet at the reference white point.
            val adaptedSource = adaptToWhitePoint(rgbSource) as RgbSpace
            val adaptedDestination = adaptToWhitePoint(rgbDestination) as RgbSpace
            multiplyMatrix3(adaptedDestination.inverseTransform, adaptedSource.transform)
        }

    override fun transform(v: FloatArray): FloatArray =
        rgbDestination.fromLinear(transformVector3(matrix, rgbSource.toLinear(v)))
}
