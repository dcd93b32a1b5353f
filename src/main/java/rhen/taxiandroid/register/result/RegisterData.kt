package rhen.taxiandroid.register.result

import java.util.UUID

/**
 * All values entered in the registration steps. requestId names the request when its status is
 * asked for.
 */
data class RegisterData(
    val requestId: String = UUID.randomUUID().toString(),
    val elements: MutableList<ElementData> = ArrayList()
)
