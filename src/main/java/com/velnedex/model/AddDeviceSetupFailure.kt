/*
 * Mutable record of a failed device setup: the error text, the serial, the model and when it
 * happened. Equality is by value over those four fields, and toString gives a short brace-style
 * summary for logs.
 */
package com.velnedex.model

import java.util.Date

//Used to record a failed attempt to set up a user device
open class AddDeviceSetupFailure {
    var error: String? = null
    var serial: String? = null
    var deviceModel: String? = null
    var createdTime: Date? = null
    private var sentErrorLog = false

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals a base
     * instance. The private flag is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as AddDeviceSetupFailure
        if (error != other.error) return false
        if (serial != other.serial) return false
        if (deviceModel != other.deviceModel) return false
        if (createdTime != other.createdTime) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (serial?.hashCode() ?: 0)
        result = 31 * result + (deviceModel?.hashCode() ?: 0)
        result = 31 * result + (createdTime?.hashCode() ?: 0)
        result = 31 * result + sentErrorLog.hashCode()
        return result
    }

    override fun toString(): String {
        // The created time is printed under the label "failureTime".
        return " { error:$error, serial:$serial, deviceModel:$deviceModel, failureTime:$createdTime, sentErrorLog:$sentErrorLog }"
    }


}
