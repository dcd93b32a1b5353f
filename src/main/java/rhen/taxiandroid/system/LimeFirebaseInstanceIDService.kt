package rhen.taxiandroid.system

import com.google.firebase.iid.FirebaseInstanceIdService

import rhen.taxiandroid.comm.Session

class LimeFirebaseInstanceIDService : FirebaseInstanceIdService() {

    /**
     * With no running session, the refreshed token is not sent from here.
     */
    override fun onTokenRefresh() {
        // hand the refreshed token over to the running session, if any
        if (Session.getInstance() != null) {
            Session.getInstance()!!.sendPushToken()
        }
    }
}
