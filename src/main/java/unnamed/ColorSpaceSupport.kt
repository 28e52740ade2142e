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

/** A color space. model is a packed color model id (12884901888L for RGB, as connectColorSpaces checks). */
abstract class ColorSpaceDef(@JvmField val name: String, @JvmField val model: Long, @JvmField val id: Int)

/**
 * An RGB space: transform maps linear RGB to XYZ under whitePoint; eotf linearizes encoded values
 * and oetf encodes linear ones, within [min, max].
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
) : ColorSpaceDef(name, 12884901888L, id)

/** Pairs a source and a destination space for conversion. renderIntent is the packed intent (0 perceptual, 1 relative). */
open class SpaceConnector(
    @JvmField val source: ColorSpaceDef,
    @JvmField val destination: ColorSpaceDef,
    @JvmField val renderIntent: Int,
)

/** Connects a space to itself: its values need no conversion. */
class IdentityConnector(source: ColorSpaceDef, destination: ColorSpaceDef, renderIntent: Int) :
    SpaceConnector(source, destination, renderIntent)

/** Connects two RGB spaces. */
class RgbSpaceConnector(source: RgbSpace, destination: RgbSpace) : SpaceConnector(source, destination, 0)
