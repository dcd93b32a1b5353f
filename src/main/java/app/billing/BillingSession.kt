/*
 * Holds a `BillingClient`, a `Handler` that defaults to the main looper, and a private listener
 * set that starts empty.
 */
package app.billing

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient

class BillingSession(private val billingClient: BillingClient, private val mainHandler: Handler = Handler(Looper.getMainLooper())) {

    private val listeners = mutableSetOf<Any>()

}
