/*
 * Connects a `BillingClient` once an update listener has been registered. `a(i_2)` stores the
 * listener. `b()` then posts a task to `uiExecutor` that builds a client with pending purchases
 * enabled and starts its connection. `b()` does nothing until a listener is set. The connection
 * listener receives the registered listener, the new client and this controller, and the other
 * overrides hand out the worker and UI executors and the collaborators passed in.
 */
package app.billing

import android.content.Context
import app.billing.task.BillingTask
import com.android.billingclient.api.BillingClient
import com.yandex.metrica.impl.ob.i_2
import com.yandex.metrica.impl.ob.j_2
import com.yandex.metrica.impl.ob.k_2
import com.yandex.metrica.impl.ob.l_2
import com.yandex.metrica.impl.ob.m_2
import com.yandex.metrica.impl.ob.n_2
import com.yandex.metrica.impl.ob.o_2
import java.util.concurrent.Executor

class BillingController(private val context : Context,
                        private val workerExecutor : Executor,
                        private val uiExecutor : Executor,
                        billingInfoStorage : n_2,
                        private val billingInfoSender : m_2,
                        private val billingInfoManager : l_2,
                        private val updatePolicy : o_2
)
    : k_2, j_2 {

    private var updateListener : i_2? = null

    override fun b() {
        updateListener?.let { listener ->
            uiExecutor.execute(object : BillingTask {
                override fun perform() {
                    val client = BillingClient.newBuilder(context)
                        .setListener(PurchaseUpdateListener())
                        .enablePendingPurchases()
                        .build()
                    // `this@BillingController` is needed because a plain `this` here refers to the
                    // anonymous `BillingTask`.
                    client.startConnection(BillingConnectionListener(listener, client, this@BillingController))
                }
            })
        }
    }

    override fun c(): Executor {
        return uiExecutor
    }

    override fun d(): m_2 {
        return billingInfoSender
    }

    override fun e(): l_2 {
        return billingInfoManager
    }

    override fun f(): o_2 {
        return updatePolicy
    }

    @Synchronized
    override fun a(updateListener: i_2) {
        this.updateListener = updateListener
    }

    /**
     * The no-argument `a()` returns the worker executor, while `c()` returns the UI executor; the
     * two are easy to swap by mistake.
     */
    override fun a(): Executor {
        return workerExecutor
    }

}
