/*
 * Stores up to ten HTTP/2 SETTINGS values indexed by id, with the flags bitmask recording which
 * ids were set. The named getters return a stored value only when its bit is set and otherwise a
 * default. merge overlays every set entry of another instance onto this one.
 */
package http2

internal class Settings() {
    var flags = 0
        private set
    private val values = IntArray(10)

    /**
     * The number of set ids equals the number of one bits in flags.
     */
    fun size() = Integer.bitCount(flags)

    operator fun set(id: Int, value: Int) = apply {
        if (id < 0 || id >= values.size) {
            return@apply // Discard unknown settings.
        }

        // For example, id 4 gives bit 0x10, the bit that maxConcurrentStreams checks.
        val bit = 1 shl id
        flags = flags or bit
        values[id] = value
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return flags and bit != 0
    }

    /**
     * Unset ids read as 0, so call isSet first.
     */
    fun valueAt(id: Int): Int = values[id]

    /**
     * Mask 0x2 is the bit for id 1. The getter returns -1 while that id is unset.
     */
    val headerTableSize: Int
        get() = if (flags and 0x2 != 0) values[1] else -1

    val initialWindowSize: Int
        get() = if (flags and 0x80 != 0) values[7] else 65535

    val maxConcurrentStreams: Int
        get() = if (flags and 0x10 != 0) values[4] else Integer.MAX_VALUE

    fun getMaxFrameSize(defaultValue: Int): Int {
        return if (flags and 0x20 != 0) values[5] else defaultValue
    }

    fun merge(other: Settings) {
        // Values set in other replace these. Ids unset in other leave this instance unchanged.
        for (i in 0 until 10) {
            if (!other.isSet(i)) continue
            set(i, other.valueAt(i))
        }
    }
}
