package rhen.taxiandroid.ngui

import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.protocol.PacketLoginOLDRequest

@RunWith(RobolectricTestRunner::class)
class FrmOpenSmenaTest {
    @Test
    fun openingTheShiftLiftsTheBlock() {
        val stand = LoggedInSession(303)
        try {
            idleUntil { stand.session.getBlockState().getState() == 1 }
            val screen = Robolectric.buildActivity(frmOpenSmena::class.java).setup().get()
            screen.onClickBtnOpenSmena(View(screen))
            assertTrue(stand.server.awaitPacket(PacketLoginOLDRequest::class.java)!!.needOpenSmena)
            idleUntil { stand.session.getBlockState().getState() == 0 }
        } finally {
            stand.close()
        }
    }
}
