/*
 * One server remark: the element id it concerns and its text.
 */
package rhen.taxiandroid.register.result

data class RegisterError(val id: String, val msg: String)
