/*
 * Reply to getNonceSignature, holding the signature and its key identifier.
 */
package com.velnedex.api

data class NonceResponse(var signature: String? = null,
                         var keyid: String? = null)
