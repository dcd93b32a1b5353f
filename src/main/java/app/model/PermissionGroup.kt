/*
 * Pairs a permission array with its explanatory title; both are returned as stored.
 */
package app.model

/**
 * Runtime permissions asked for together, with the text that explains why.
 */
class PermissionGroup(private val permissions: Array<String>, private val title: String) {
    fun permissions(): Array<String> = permissions

    fun title(): String = title
}
