package unnamed

import androidx.compose.foundation.Canvas
import androidx.compose.ui.draw.alpha
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.TreeMap
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater

/**
 * One dex file's lines of a baseline profile. methods maps a method index to its flags: 1 hot
 * (listed with inline caches), 2 startup, 4 post-startup.
 */
class DexEntry(
    @JvmField val apkName: String,
    @JvmField val dexName: String,
    @JvmField val dexChecksum: Long,
    @JvmField var classSetSize: Int,
    @JvmField val hotMethodRegionSize: Int,
    @JvmField val numMethodIds: Int,
    @JvmField var classIds: IntArray,
    @JvmField val methods: TreeMap<Int, Int>,
) {
    /** The dex file's type-id count, read from version 2 metadata. */
    @JvmField
    var typeIdCount: Long = 0L
}

/** A section of a sectioned profile: its type (1 dex files ... 5), payload, and whether to deflate it. */
class ProfileSection(@JvmField val type: Int, @JvmField val data: ByteArray, @JvmField val compressed: Boolean)

/** Little-endian profile encoding, the profile format versions, and a few shared helpers. */
object SharedUtils {
    @JvmField val VERSION_SECTIONED: ByteArray = byteArrayOf(48, 49, 53, 0) // "015"
    @JvmField val VERSION_COMPRESSED: ByteArray = byteArrayOf(48, 49, 48, 0) // "010"
    @JvmField val VERSION_COMPRESSED_INTERLEAVED: ByteArray = byteArrayOf(48, 48, 57, 0) // "009"
    @JvmField val VERSION_PLAIN_BYTE_COUNT: ByteArray = byteArrayOf(48, 48, 53, 0) // "005"
    @JvmField val VERSION_PLAIN_SHORT_COUNT: ByteArray = byteArrayOf(48, 48, 49, 0) // "001"
    @JvmField val METADATA_VERSION_1: ByteArray = byteArrayOf(48, 48, 49, 0) // "001"
    @JvmField val METADATA_VERSION_2: ByteArray = byteArrayOf(48, 48, 50, 0) // "002"

    /** The D50 white point that color spaces are adapted to. */
    @JvmField val REFERENCE_WHITE_POINT: WhitePointSpec = WhitePointSpec(0.34567f, 0.35850f)

    /** Reads an unsigned little-endian value of byteCount bytes. */
    @JvmStatic
    fun readUInt(stream: InputStream, byteCount: Int): Long {
        val bytes = readBytes(stream, byteCount)
        var value = 0L
        for (index in 0 until byteCount) {
            value += (bytes[index].toLong() and 0xffL) shl (index * 8)
        }
        return value
    }

    /** Reads exactly length bytes, failing if the stream ends first. */
    @JvmStatic
    fun readBytes(stream: InputStream, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val count = stream.read(bytes, offset, length - offset)
            if (count < 0) {
                Failures.fail("Not enough bytes to read: $length")
            }
            offset += count
        }
        return bytes
    }

    /** Inflates exactly compressedSize bytes of the stream into uncompressedSize bytes. */
    @JvmStatic
    fun readCompressed(stream: InputStream, compressedSize: Int, uncompressedSize: Int): ByteArray {
        val inflater = Inflater()
        try {
            val result = ByteArray(uncompressedSize)
            val input = ByteArray(2048)
            var totalRead = 0
            var totalInflated = 0
            while (!inflater.finished() && !inflater.needsDictionary() && totalRead < compressedSize) {
                val count = stream.read(input, 0, minOf(input.size, compressedSize - totalRead))
                if (count < 0) {
                    Failures.fail("Invalid zip data. Stream ended after $totalRead bytes. Expected $compressedSize bytes")
                }
                inflater.setInput(input, 0, count)
                try {
                    totalInflated += inflater.inflate(result, totalInflated, uncompressedSize - totalInflated)
                } catch (e: DataFormatException) {
                    Failures.fail(e.message.toString())
                }
                totalRead += count
            }
            if (totalRead != compressedSize) {
                Failures.fail("Didn't read enough bytes during decompression. expected=$compressedSize actual=$totalRead")
            }
            if (!inflater.finished()) {
                Failures.fail("Inflater did not finish")
            }
            return result
        } finally {
            inflater.end()
        }
    }

    /** Writes value as byteCount little-endian bytes. */
    @JvmStatic
    fun writeUInt(stream: OutputStream, value: Long, byteCount: Int) {
        val bytes = ByteArray(byteCount)
        for (index in 0 until byteCount) {
            bytes[index] = ((value shr (index * 8)) and 0xffL).toByte()
        }
        stream.write(bytes)
    }

    @JvmStatic
    fun writeUInt16(stream: OutputStream, value: Int) {
        writeUInt(stream, value.toLong(), 2)
    }

    /** Deflates data at the fastest level. */
    @JvmStatic
    fun compress(data: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_SPEED)
        val out = ByteArrayOutputStream()
        try {
            DeflaterOutputStream(out, deflater).use { it.write(data) }
        } finally {
            deflater.end()
        }
        return out.toByteArray()
    }

    /** A foundation Canvas whose draw pass hands its DrawScope to block. */
    @JvmStatic
    fun drawCanvas(modifier: UiModifier, block: Callback1, composer: UiComposer, changed: Int) {
        // The captured modifier and block are not tracked by change flags, so the content always runs.
        runComposable({ Canvas(modifier) { block.invoke(this) } }, composer)
    }

    @JvmStatic
    fun fadedModifier(modifier: UiModifier, alpha: Float): UiModifier = modifier.alpha(alpha)
}
