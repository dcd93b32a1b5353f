/*
 * Holds the server's step-by-step form and checks saved data against the ids of its views.
 */
package rhen.taxiandroid.register.result

import rhen.taxiandroid.register.spec.ViewSpec

/**
 * The registration form as the server describes it: one screen per step.
 */
data class RegisterInterfaceDescription(val screens: List<Screen>) {

    data class Screen(val views: List<ViewSpec>)

    /**
     * The ids of the saved elements that no view of this description has. Empty when the data
     * fits the description.
     */
    fun checkValid(data: RegisterData): List<String> {
        val ids = screens.flatMap { screen -> screen.views.map { it.id } }.toSet()
        /**
         * Order and duplicates of saved ids are kept: data a, b, c against views for a only gives
         * [b, c].
         */
        return data.elements.map { it.id }.filter { it !in ids }
    }
}
