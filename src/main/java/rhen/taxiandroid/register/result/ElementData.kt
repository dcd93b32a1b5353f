package rhen.taxiandroid.register.result

/**
 * The value of one form element: a String or a Boolean.
 */
data class ElementData(val id: String, var data: Any?)
