package sh

/**
 * How AlertUtils shows an error: a snackbar, an alert dialog, or a toast.
 */
enum class ErrorDisplay {
    SNAKE_BAR,
    ALERT,
    TOAST
}
