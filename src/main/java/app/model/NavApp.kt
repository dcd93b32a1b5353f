package app.model

import android.graphics.drawable.Drawable

/**
 * A navigation app the driver can pick: type 1 is any geo: handler, 2 Navitel, 3 Yandex.Navigator.
 */
class NavApp(val packageName: String, val label: String, val icon: Drawable, val type: Int)
