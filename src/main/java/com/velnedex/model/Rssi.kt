/*
 * Holds one optional access-point signal value that Gson reads from the ap_rssi key, and compares
 * instances by that value.
 */
package com.velnedex.model

import com.google.gson.annotations.SerializedName

open class Rssi(
        @SerializedName("ap_rssi")
        private var apRssi: Int? = null
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass never equals a plain Rssi.
        if (javaClass != other?.javaClass) return false

        other as Rssi

        if (apRssi != other.apRssi) return false

        return true
    }

    override fun hashCode(): Int {
        return apRssi?.hashCode() ?: 0
    }
}
