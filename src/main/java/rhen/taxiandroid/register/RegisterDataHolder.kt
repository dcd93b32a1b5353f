/*
 * Keeps the registration state in one process-wide object that the step screens read and write
 * directly.
 */
package rhen.taxiandroid.register

import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription

/**
 * The registration in progress, shared by the step screens: the entered data, the server's remarks
 * by element id and the interface description the steps are drawn from.
 */
object RegisterDataHolder {
    var registerData: RegisterData = RegisterData()
    var errors: List<RegisterError> = ArrayList()
    /**
     * Reading this before a description is assigned throws.
     */
    lateinit var registerInterfaceDescription: RegisterInterfaceDescription

    /**
     * Starts over with a fresh random requestId and no errors; the interface description is kept.
     */
    fun clean() {
        registerData = RegisterData()
        errors = ArrayList()
    }
}
