package com.velnedex.api

object Endpoints {
    enum class AWSExtension(val extension: String) {
        /**
         * The extension is kept without a leading dot.
         */
        TXT("txt")
    }
}
