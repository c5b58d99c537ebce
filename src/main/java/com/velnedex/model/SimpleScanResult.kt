/*
 * Immutable scan entry whose generated equality covers ssid, rawSsid and security.
 */
package com.velnedex.model

data class SimpleScanResult(val ssid:String, val rawSsid:String, val security:String) {

}
