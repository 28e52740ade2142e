package unnamed

import android.graphics.Typeface
import androidx.core.util.Preconditions
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.flatbuffer.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Argument checks (androidx.core's Preconditions). */
object ArgChecks {
    /** Returns value, or throws NullPointerException with message when it is null. */
    @JvmStatic
    fun <T : Any> checkNotNull(value: T?, message: Any): T = Preconditions.checkNotNull(value, message)
}

/** The process-wide EmojiCompat. */
object TraceSession {
    /** EmojiCompat.get(): throws IllegalStateException until EmojiCompat.init has run. */
    @JvmStatic
    fun current(): EmojiCompat = EmojiCompat.get()
}

/**
 * A flatbuffers table of emoji2's metadata: the MetadataList at the root, or one of its
 * MetadataItems (field 4 id, 12 width, 14 height).
 */
class MetadataTable(@JvmField val buffer: ByteBuffer, @JvmField val position: Int) : Table() {
    init {
        __reset(position, buffer)
    }

    /** Where the field's value is, relative to position; 0 when the table does not hold it. */
    fun offset(field: Int): Int = __offset(field)

    /** The number of items of this MetadataList (the vector in field 6). */
    fun length(): Int {
        val vector = __offset(LIST_FIELD)
        return if (vector != 0) __vector_len(vector) else 0
    }

    /** The index-th MetadataItem of this MetadataList. */
    fun item(index: Int): MetadataTable =
        MetadataTable(buffer, __indirect(__vector(__offset(LIST_FIELD)) + index * 4))

    companion object {
        private const val LIST_FIELD = 6

        /** The root table of a finished little-endian buffer, from its current position. */
        @JvmStatic
        fun root(buffer: ByteBuffer): MetadataTable {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            return MetadataTable(buffer, buffer.getInt(buffer.position()) + buffer.position())
        }
    }
}

/**
 * An emoji font (emoji2's MetadataRepo): its typeface and its metadata list. Glyph i is drawn
 * with chars 2i and 2i + 1, the surrogate pair of item i's id.
 */
class GlyphRepo(@JvmField val typeface: Typeface, metadata: ByteBuffer) {
    @JvmField
    val list: MetadataTable = MetadataTable.root(metadata)

    @JvmField
    val chars: CharArray = CharArray(list.length() * 2)

    init {
        for (i in 0 until list.length()) {
            val item = list.item(i)
            val idOffset = item.offset(4)
            val id = if (idOffset != 0) item.buffer.getInt(idOffset + item.position) else 0
            Character.toChars(id, chars, i * 2)
        }
    }
}

/** One emoji of a GlyphRepo (emoji2's TypefaceEmojiRasterizer). */
class Rasterizer(@JvmField val glyph: GlyphRepo, @JvmField val index: Int) {
    /** This emoji's MetadataItem. */
    fun table(): MetadataTable = glyph.list.item(index)
}
