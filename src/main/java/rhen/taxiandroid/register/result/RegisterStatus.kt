package rhen.taxiandroid.register.result

import java.util.Date

/**
 * The server's answer to a sent registration or a status request. code: 1 under review,
 * 2 partially rejected, 3 accepted, 4 fully rejected.
 */
data class RegisterStatus(
    val code: Int,
    val errors: List<RegisterError> = ArrayList(),
    val date: Date = Date()
)
