/*
 * Body for getNonceSignature; model has a fixed default unless overridden.
 */
package com.velnedex.api

data class NonceRequest (var model: String? = "WD",
                         var nonce: String? = null)
