/*
 * Contract for each form element: validate, report its data and reset error colouring.
 */
package app.form

import rhen.taxiandroid.register.result.ElementData

interface FormElement: DpLayout {
    fun getErrorMessage(): String
    fun getData(): ElementData
    fun clearError()
}
