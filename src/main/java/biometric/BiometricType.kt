package biometric

/** The kind of biometric sign-in the device offers, which picks the input field's end icon. */
enum class BiometricType {
    FACE,
    IRIS,
    FINGERPRINT,
    /**
     * UNKNOWN covers devices whose biometric kind is none of the three above.
     */
    UNKNOWN
}
