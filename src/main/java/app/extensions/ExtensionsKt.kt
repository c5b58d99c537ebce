package app.extensions

/**
 * Ignores the receiver and returns SharedService.getInstance().
 */
fun ServiceScope.getInstance2(): SharedService {
    return SharedService.getInstance()
}
