/*
 * Runs the update check as a ProgressTask and records the outcome in the file storage's update
 * state.
 */
package tasks

import app.model.AppSettings

/**
 * Asks the update server whether a newer version is there. True when there is one to download;
 * then the update state is 2 and the update size is set. Otherwise the state is 3 (login may go
 * on).
 */
class UpdateCheckTask(private val prefs: AppSettings) : ProgressTask() {
    override fun runTask(): Boolean {
        val storage = prefs.getFileStorage()
        // State 1 marks the check as running.
        storage.setUpdateState(1)
        try {
            val manifest = UpdateManifest.load(prefs)
            // Both conditions are needed: a newer version whose files all match the local copies
            // leaves nothing to download.
            if (UpdateManifest.isNewer(manifest.getName(), prefs.getAppVersion()) && manifest.getEntries().isNotEmpty()) {
                storage.setUpdateSize(manifest.getTotalSize())
                storage.setUpdateState(2)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is also reached after any exception, so a failed check ends in state 3 as well.
        storage.setUpdateState(3)
        return false
    }
}
