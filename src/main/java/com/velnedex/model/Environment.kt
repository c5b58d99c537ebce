package com.velnedex.model

/**
 * represents the "environment" that this app can run in, this allows dynamic per environment configuration
 */
data class Environment(
    var envName: String,
    var baseUrl: String,
    private var graphQlUrl: String,
    var mqttHost: String,
    var hostNameForCertSigning: String
) {

    /**
     * Exact, case-sensitive match on the environment name.
     */
    val isDev: Boolean
        get() {
            return this.envName == "dev"
        }

    val isProd: Boolean
        get() {
            return this.envName == "prod"
        }

    /** The cloud (MQTT) host a Wi-Fi device connects to. */
    val host: String
        get() = mqttHost

    /** The cloud region named in the host ("<id>.iot.<region>.<domain>"), or empty. */
    val region: String
        get() = mqttHost.substringAfter(".iot.", "").substringBefore(".")

    /** Whether the environment's API is reached over TLS. */
    val isSecure: Boolean
        get() = baseUrl.startsWith("https://")

    companion object {
        fun createEmpty(): Environment {
            return Environment("","","","","")
        }

        /**
         * A missing key yields the text "null" rather than an exception, because toString is
         * called on the nullable value.
         */
        fun fromArgs(args: Map<*, *>): Environment {
            return try {
                Environment(
                    args["envName"].toString(),
                    args["baseUrl"].toString(),
                    args["graphQlUrl"].toString(),
                    args["mqttHost"].toString(),
                    args["hostNameForCertSigning"].toString()
                )
            } catch(e: Exception) {
                // Falls back to an environment whose fields are all empty strings.
                return createEmpty()
            }
        }
    }
}
