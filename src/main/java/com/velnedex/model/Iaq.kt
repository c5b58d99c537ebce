/*
 * Open holder for an indoor air quality reading: value, status and unit strings, all private and
 * nullable. It supplies value equality, matching hashing and a toString that prints all three
 * fields.
 */
package com.velnedex.model

open class Iaq(
    private var value: String? = null,
    private var status: String? = null,
    private var Unit: String? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Iaq

        if (value != other.value) return false
        if (status != other.status) return false
        if (Unit != other.Unit) return false

        return true
    }

    /**
     * Starts from the value's hash, or 0 for null, then folds status and unit with multiplier 31,
     * the same fields equals compares.
     */
    override fun hashCode(): Int {
        var result = value?.hashCode() ?: 0
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (Unit?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Iaq(value=$value, status=$status, Unit=$Unit)"
    }

}
