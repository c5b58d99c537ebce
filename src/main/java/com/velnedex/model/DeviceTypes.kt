package com.velnedex.model

/**
 * Devices found on the local network by their mDNS service name, which starts with the type's
 * prefix.
 */
enum class DeviceTypes(private val prefix: String) {
    BRIDGE("HUB"),
    /**
     * This prefix is the same as the soft-AP prefix of DeviceModel.WATER_LEAK_DETECTOR.
     */
    WATER_LEAK_DETECTOR("Lorvelio-WL");

    fun namePrefix(): String = prefix
}
