package app.setup2

import io.flutter.embedding.android.FlutterActivity

/**
 * Base of the Flutter host: the screen that asks the user for runtime permissions and system
 * settings (notifications, Bluetooth) for the Flutter UI.
 */
abstract class NotificationPermissionActivity : FlutterActivity()
