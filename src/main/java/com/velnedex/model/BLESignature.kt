package com.velnedex.model

//{"type":"s","payload":{"keyid":"<key id>","signature":"<signature>"}}
data class BLESignature(
    val type: String,
    val payload: BLESignatureData
)
