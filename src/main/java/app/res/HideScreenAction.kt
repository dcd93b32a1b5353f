package app.res

import o4.ScreenUpdate
import rhen.taxiandroid.ngui.BaseActivity

class HideScreenAction(private val dismiss: Boolean, private val screen: BaseActivity) {

    /**
     * The update is ignored; the progress is hidden only when dismiss is true.
     */
    suspend operator fun invoke(update: ScreenUpdate) {
        if (dismiss) {
            screen.hideProgress()
        }
    }

}
