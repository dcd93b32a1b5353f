/*
 * The preference screen is built in code. Each addText entry is saved under its resource key with
 * its default value, and numeric fields use a number keyboard. The password field is never saved.
 * finish turns the edited callsign and the password into result extras for the caller.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceActivity
import android.text.InputType

/**
 * Settings: the callsign, a password and the dispatch server hosts and ports that
 * AppSettings.loadSettings reads.
 */
@Suppress("DEPRECATION")
class frmPrefs : PreferenceActivity() {
    private lateinit var callsign: EditTextPreference
    private lateinit var password: EditTextPreference
    /**
     * This is read right after the callsign entry is added, so it holds the saved value that the
     * change check in finish compares against.
     */
    private var startCallsign: String? = null

    /**
     * This stores each entry under the key string, falls back to the default string, and adds the
     * entry to the screen in call order.
     */
    private fun addText(key: Int, def: Int, title: String, number: Boolean) = EditTextPreference(this).also {
        it.key = getString(key)
        it.title = title
        it.setDefaultValue(getString(def))
        if (number) it.editText.inputType = InputType.TYPE_CLASS_NUMBER
        preferenceScreen.addPreference(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = preferenceManager.createPreferenceScreen(this)
        callsign = addText(R.string.keyRecallTimeout, R.string.defRecallTimeout, "Позывной", true)
        startCallsign = callsign.text
        password = EditTextPreference(this).also {
            it.title = "Пароль"
            // Because the password is not persistent, it is never written to SharedPreferences and
            // lives only in this screen.
            it.isPersistent = false
            preferenceScreen.addPreference(it)
        }
        addText(R.string.keyServerHost1, R.string.defServerHost1, "Сервер 1", false)
        addText(R.string.keyServerPort1, R.string.defServerPort1, "Порт 1", true)
        addText(R.string.keyServerHost2, R.string.defServerHost2, "Сервер 2", false)
        addText(R.string.keyServerPort2, R.string.defServerPort2, "Порт 2", true)
        addText(R.string.keyUpdatePort, R.string.defUpdatePort, "Порт обновления", true)
    }

    /**
     * The callsign goes back only when it changed or a password was typed: frmWelcome gives a
     * callsign without a password a new random password.
     */
    override fun finish() {
        val result = Intent()
        // Blank or non-numeric text gives null, and then no extras are sent.
        val code = callsign.text?.trim()?.toIntOrNull()
        // The change check compares the untrimmed text. For example, a saved "12" with nothing
        // edited sends nothing, "15" sends 15, and "12" with a typed password sends 12 and the
        // password.
        if (code != null && (callsign.text != startCallsign || !password.text.isNullOrEmpty())) {
            result.putExtra("param_posyvnoi", code)
            if (!password.text.isNullOrEmpty()) result.putExtra("param_password", password.text)
        }
        // The result is always RESULT_OK, even when the intent carries no extras.
        setResult(RESULT_OK, result)
        super.finish()
    }
}
