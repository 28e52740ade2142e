/*
 * Lazily yields a hash table's entries, keys or values by scanning its control groups and reading
 * the slot arrays at each occupied index.
 */
package unnamed

// Visits every occupied slot of a grouped hash table, eight control bytes per group.
private inline fun forEachFullSlot(groups: LongArray, action: (Int) -> Unit) {
    // The loop stops at size - 2, so the array's last element is never scanned.
    val groupCount = groups.size - 2
    for (gi in 0..groupCount) {
        var group = groups[gi]
        val fullMask = ((group.inv() shl 7) and group) and 0x8080808080808080uL.toLong()
        // A group whose bytes all have the high bit set and the low bit clear is skipped.
        if (fullMask == 0x8080808080808080uL.toLong()) continue

        // The final group scans 7 bytes and the others 8: with groupCount 3, groups 0 to 2 give 8
        // and group 3 gives 7.
        val bits = 8 - (gi - groupCount).inv().ushr(31)
        for (bit in 0 until bits) {
            if ((group and 0xffuL.toLong()) < 128u.toLong()) {
                // A control byte below 128 marks an occupied slot, whose index is the group number
                // times eight plus the byte position.
                action((gi shl 3) + bit)
            }
            group = group shr 8
        }
    }
}

suspend fun SequenceScope<Any?>.collectMapEntries(holder: MapHolder) {
    val storage = holder.storage
    forEachFullSlot(storage.controlGroups) { slot ->
        yield(MapEntry(storage.keys[slot], storage.values[slot], 1))
    }
}

suspend fun SequenceScope<Any?>.collectMapKeys(holder: MapHolder) {
    val storage = holder.storage
    val keys = storage.keys
    forEachFullSlot(storage.controlGroups) { slot ->
        yield(keys[slot])
    }
}

suspend fun SequenceScope<Any?>.collectSetKeys(holder: SetHolder) {
    val storage = holder.storage
    val keys = storage.keys
    forEachFullSlot(storage.controlGroups) { slot ->
        yield(keys[slot])
    }
}

suspend fun SequenceScope<Any?>.collectListValues(holder: ListHolder) {
    val storage = holder.storage
    val values = storage.values
    forEachFullSlot(storage.controlGroups) { slot ->
        yield(values[slot])
    }
}
