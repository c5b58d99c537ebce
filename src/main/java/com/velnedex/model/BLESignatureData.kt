/*
 * Holds a key id and a signature, both nullable and defaulting to null.
 */
package com.velnedex.model

data class BLESignatureData(val keyid: String?=null, val signature: String?=null)
