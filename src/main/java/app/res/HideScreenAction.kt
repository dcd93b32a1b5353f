package app.res

import kotlinx.coroutines.CoroutineScope
import rhen.taxiandroid.ngui.BaseActivity

class HideScreenAction(
    private val dismiss: Boolean,
    private val screen: BaseActivity<*>,
    private val scope: CoroutineScope? = null
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is ignored; the progress is hidden only when dismiss is true.
     */
    override suspend fun invoke(update: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        if (dismiss) {
            screen.hideProgress()
        }
    }

}
