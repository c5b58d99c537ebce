/*
 * Open, mutable holder for firmware revision strings: a raw value plus three component revisions,
 * all nullable. It supplies value equality, hashing and a readable toString by hand.
 */
package com.velnedex.model

open class FwRev(
    var raw: String? = null,
    var wm: String? = null,
    var net: String? = null,
    var alarm: String? = null
) {
    /**
     * Equal only when the runtime classes match exactly and all four strings match, with two nulls
     * counting as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as FwRev
        if (raw != other.raw) return false
        if (wm != other.wm) return false
        if (net != other.net) return false
        if (alarm != other.alarm) return false
        return true
    }

    /**
     * Folds the four fields with multiplier 31, and a null field adds 0, so an all-null instance
     * hashes to 0.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (raw?.hashCode() ?: 0)
        result = 31 * result + (wm?.hashCode() ?: 0)
        result = 31 * result + (net?.hashCode() ?: 0)
        result = 31 * result + (alarm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FwRev(raw=$raw, wm=$wm, net=$net, alarm=$alarm)"
    }

}
