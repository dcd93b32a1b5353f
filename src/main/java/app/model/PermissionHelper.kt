/*
 * Lists the runtime permissions the app asks for, each paired with a rationale string from the
 * application resources, and checks or requests them on an Activity. requiredGroups is rebuilt on
 * every read, and missingPermissions flattens it into one array. requestMissing does the checking
 * and requesting, isGranted is its check-only form, and openAppSettings sends the user to the
 * system settings page when permissions must be granted there.
 */
package app.model

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.TaxiApplication

object PermissionHelper {
    /**
     * Rebuilt on each read, so the rationale strings come from the current resources. The
     * notification group is added only on API 33 (TIRAMISU) and later, giving two or three groups.
     */
    val requiredGroups: List<PermissionGroup>
        get() {
            val permissionGroups = mutableListOf(
                PermissionGroup(
                    arrayOf("android.permission.CAMERA"),
                    TaxiApplication
                        .getApp()
                        .getString(R.string.cameraPermissionRationale)
                ),
                PermissionGroup(
                    arrayOf("android.permission.ACCESS_FINE_LOCATION"),
                    TaxiApplication
                        .getApp()
                        .getString(R.string.locationPermissionRationale)
                )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionGroups.add(
                    PermissionGroup(
                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                        TaxiApplication.getApp().getString(R.string.notificationPermissionRationale)
                    )
                )
            }
            return permissionGroups.toList()
        }

    /**
     * Renamed for JVM callers so this getter does not clash with getMissingPermissions below.
     */
    @get:JvmName("missingPermissionsValue")
    val missingPermissions: Array<String>
        get() {
            // Concatenates every group's permissions() in group order, without checking which of
            // them are granted.
            var result = emptyArray<String>()
            for (group in requiredGroups) {
                result += group.permissions()
            }
            return result
        }

    fun getMissingPermissions(): Array<String> = missingPermissions

    /**
     * Check-only: request stays false, so nothing is ever requested from here.
     */
    fun isGranted(activity: Activity, permissionNames: Array<String>): Boolean =
        requestMissing(activity, permissionNames)

    // Returns true when every permission is already granted; optionally requests the missing ones.
    fun requestMissing(
        activity: Activity,
        permissionNames: Array<String>,
        requestCode: Int? = null,
        request: Boolean = false
    ): Boolean {
        // Example: with CAMERA granted and ACCESS_FINE_LOCATION denied, missing holds only the
        // location name and the result is false. A dialog is started only if request is true and
        // requestCode is set.
        val missing = ArrayList<String>()
        for (perm in permissionNames) {
            val status = activity.checkSelfPermission(perm)
            if (status != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm)
            }
        }
        // Only the missing names are asked for, and with nothing missing no request is started.
        if (request && requestCode != null && missing.size != 0) {
            activity.requestPermissions(missing.toTypedArray(), requestCode)
        }
        return missing.size == 0
    }

    val requestCode: Int
        get() = REQUEST_CODE

    /**
     * Opens this package's details page in system settings. requestCode lets the caller recognise
     * the return in onActivityResult, and the hint toast shows right after launch.
     */
    fun openAppSettings(activity: Activity, requestCode: Int) {
        val uri = Uri.parse("package:" + TaxiApplication.getApp().applicationContext.packageName)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        activity.startActivityForResult(intent, requestCode)
        Toast.makeText(activity, R.string.openSettingsHint, Toast.LENGTH_LONG).show()
    }

    /**
     * Exposed to callers through the requestCode property.
     */
    private const val REQUEST_CODE = 201
}
