package app.res

import o4.ScreenUpdate
import rhen.taxiandroid.ngui.BaseActivity

class RefreshScreenAction(private val refresh: Boolean, private val screen: BaseActivity) {

    /**
     * The update is ignored; the progress is shown only when refresh is true.
     */
    suspend operator fun invoke(update: ScreenUpdate) {
        if (refresh) {
            screen.showProgress()
        }
    }

}
