package app.res

import kotlinx.coroutines.CoroutineScope
import rhen.taxiandroid.ngui.BaseActivity

class RefreshScreenAction(
    private val refresh: Boolean,
    private val screen: BaseActivity<*>,
    private val scope: CoroutineScope? = null
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is ignored; the progress is shown only when refresh is true.
     */
    override suspend fun invoke(update: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        if (refresh) {
            screen.showProgress()
        }
    }

}
