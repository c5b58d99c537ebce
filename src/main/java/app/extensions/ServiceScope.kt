package app.extensions

/**
 * A scope from which the shared service is reached.
 */
interface ServiceScope
