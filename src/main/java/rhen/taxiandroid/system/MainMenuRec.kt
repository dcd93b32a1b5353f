package rhen.taxiandroid.system

import android.widget.Button

/**
 * One main-menu button: its caption, icon, whether it can be pressed, and what it does.
 * actionTimerTick, when set, is given the button each time the menu binds it.
 */
class MainMenuRec(
    val title: String,
    val imageResId: Int,
    val enabled: Boolean,
    val action: () -> Unit,
    val actionTimerTick: ((Button) -> Unit)? = null
)
