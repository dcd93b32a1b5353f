/*
 * Shows one row per required permission group, tinted green when granted and with a denied colour
 * otherwise, and lets the user request the missing permissions or close. The grant button calls
 * PermissionHelper.requestMissing; the system answer arrives in onRequestPermissionsResult, which
 * finishes with RESULT_OK when nothing was denied. When every denied permission can no longer be
 * asked, a dialog sends the user to the app settings. On the way back, onResume checks again and
 * finishes once all are granted; firstResume keeps that check from running right after creation.
 */
package rhen.taxiandroid.ngui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FrmruntimepermissionBinding
import rhen.taxiandroid.ngui.databinding.PermissionRowBinding
import app.model.PermissionHelper

class frmRuntimePermissionInfo : BaseActivity<FrmruntimepermissionBinding>(FrmruntimepermissionBinding::inflate) {

    /**
     * Kept so showPermissionDialog does not stack a second dialog and onDestroy can dismiss it.
     */
    private var permissionDialog: AlertDialog? = null
    /**
     * Separates the resume right after onCreate from later resumes, such as coming back from the
     * app settings.
     */
    private var firstResume = true

    /**
     * Read once when the activity is constructed; the same list is requested by the button and
     * checked in onResume.
     */
    private val requiredPermissions = PermissionHelper.missingPermissions

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.btnClose.setOnClickListener { finish() }

        binding.btnGrant.setOnClickListener {
            // Below M the button does nothing; refreshPermissionRows already finishes the activity
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A true result closes the screen at once with RESULT_OK; otherwise the answer
                // comes back through onRequestPermissionsResult under the same requestCode.
                if (PermissionHelper.requestMissing(this@frmRuntimePermissionInfo, requiredPermissions, PermissionHelper.requestCode, true)) {
                    setResultAndFinish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshPermissionRows()

        // After returning from the settings screen, finish once everything is granted
        if (!firstResume && PermissionHelper.isGranted(this, requiredPermissions)) {
            setResultAndFinish()
        }
        // Cleared after the check, so only later resumes can finish the screen.
        firstResume = false
    }

    public override fun onDestroy() {
        super.onDestroy()
        if (permissionDialog != null) {
            permissionDialog!!.dismiss()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionHelper.requestCode) run {
            // An empty result array, as Android delivers for a cancelled request, leaves the
            // screen unchanged.
            if (grantResults.size > 0) {
                val additionalInfo = StringBuilder()
                // Example: camera denied with "don't ask again" and location denied but still
                // askable gives 2 and 1, so no settings dialog is shown.
                var hasDeniedPermissions = 0
                var hasDeniedPermissionNeverAsk = 0
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasDeniedPermissions++
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            if (permissions[i] == Manifest.permission.CAMERA) {
                                additionalInfo.append(getString(R.string.permission_camera))
                            }

                            if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION) {
                                additionalInfo.append(getString(R.string.permission_location))
                            }

                            if (permissions[i] == Manifest.permission.POST_NOTIFICATIONS) {
                                additionalInfo.append(getString(R.string.permission_notifications))
                            }
                            hasDeniedPermissionNeverAsk++
                        }
                    }
                }

                if (hasDeniedPermissions == 0) {
                    setResultAndFinish()
                    return@run
                }

                refreshPermissionRows()

                // The stored permission state is cleared after any denial.
                prefs.setPermissionState(null)

                // Only the settings screen can help when no denied permission may be asked again
                if (hasDeniedPermissions == hasDeniedPermissionNeverAsk) {
                    // The collected names are passed as the format argument of the dialog message.
                    showPermissionDialog(additionalInfo.toString())
                }
            }
        }
    }

    private fun setResultAndFinish() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun showPermissionDialog(addToMsg: String) {
        // Keeps repeated denials from opening a second dialog over one already on screen.
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            return
        }

        val activity = this

        permissionDialog = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.permission_dialog_title))
            .setMessage(getString(R.string.permission_dialog_message, addToMsg))
            .setPositiveButton(getString(R.string.permission_dialog_settings)) { dialog, which ->
                PermissionHelper.openAppSettings(activity, PermissionHelper.requestCode)
            }
            .show()
    }

    private fun refreshPermissionRows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rows are rebuilt from scratch on each call; without removeAllViews, every resume
            // would append duplicates.
            binding.permissionList.removeAllViews()
            for (group in PermissionHelper.requiredGroups) {
                val row = PermissionRowBinding.inflate(this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                row.permissionTitle.setText(group.title())
                row.permissionIcon.setImageDrawable(resources.getDrawable(R.drawable.permission_icon))
                // The icon tint is the only per-group state shown: green when isGranted accepts
                // the group's permissions.
                if (PermissionHelper.isGranted(this, group.permissions())) {
                    row.permissionIcon.setColorFilter(resources.getColor(android.R.color.holo_green_dark), PorterDuff.Mode.SRC_IN)
                } else {
                    row.permissionIcon.setColorFilter(resources.getColor(R.color.permission_denied), PorterDuff.Mode.SRC_IN)
                }
                binding.permissionList.addView(row.root)
            }
        } else {
            // Runtime permissions do not exist below M, so the screen just closes.
            finish()
        }
    }

    override fun isOrientationAware(): Boolean {
        return false
    }

    override fun isThemeAware(): Boolean {
        return false
    }
}
