/*
 * Gives any ServiceScope the instance returned by SharedService.getInstance().
 */
package app.extensions

fun ServiceScope.getSharedService(): SharedService {
    return SharedService.getInstance()
}
