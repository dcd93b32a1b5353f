/*
 * Routes the app to a screen chosen by a client state and substate pair. onCreate takes the pair
 * from intent extras or, without extras, from session.pendingStates, and finishes if neither
 * yields one. showFormForState then maps the pair to an activity launch. For state 0 it also
 * starts a background check that stores any installed incompatible package in
 * session.selectedPackage and resets the session when that stored package changes.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import logging.LoggerFactory
import app.model.AppSettings
import rhen.taxiandroid.ngui.databinding.FrmtempBinding

class frmTemp : BaseActivity<FrmtempBinding>( FrmtempBinding::inflate) {
    private val logger = LoggerFactory.getLogger(frmTemp::class.java)
    private var substate=0
    /**
     * Both fields are set in onCreate before showFormForState reads them.
     */
    private var state=0
	
	companion object

    /**
     * Walks the incompatible list in order and, for each entry, scans all installed packages. The
     * first entry whose name matches an installed package wins, so list order decides between
     * several installed matches.
     */
    @SuppressLint("QueryPermissionsNeeded")
	private fun checkInstalledBlockingApps(){
        val appCtx = applicationContext as TaxiApplication
        val allApps=appCtx.prefs.getIncompatibleList()

		var blockingApp:AppSettings.PackageEntry? = null
		// An empty list skips the query and leaves blockingApp null, which clears any stored package and
		// causes a reset.
		if (allApps.size!=0){
			val iPackages = packageManager.getInstalledPackages(0);
			// The labeled break leaves both loops at the first match.
			exitLoop@ for (pkg1 in allApps) {
			   for (ipk1 in iPackages) {
				   if (ipk1!=null) {
                       logger.debug("packageName=" + ipk1.packageName)
                       if (pkg1.getPkgName().equals(ipk1.packageName)) {
                           logger.debug("MATCH")
                           blockingApp = pkg1;
							break@exitLoop;
					   }  
				   }
			   }
			}
		}  

		val prevApp = session.selectedPackage
		// The new value is stored before the comparison, and prevApp keeps the old one for it.
		session.selectedPackage = blockingApp;

		// reset when the found blocking package differs from the previous one
		if ((prevApp == null && blockingApp != null) || (prevApp != null && blockingApp == null) ||
			(prevApp != null && blockingApp != null && prevApp.getPkgName() != blockingApp.getPkgName())) {
            // Example: a stored X followed by a found null resets, and so does X followed by Y. X
            // followed by X, or null followed by null, leaves the session alone.
            logger.debug("CatchError 18 OldState = " + session.stateInfo.state + ",OldSubState = " + session.stateInfo.substate);
            session.reset()
		}
	}	

	
    /**
     * Returns true when a screen was launched or the state was accepted (-4). It returns false for
     * -1, for state 6 with any substate outside 6 to 9, and for unlisted states.
     */
    private fun showFormForState(stateclient : Int, substateclient : Int) : Boolean {   
		var result = false;

        logger.debug("CatchError frmTemp show form OldState = " + session.stateInfo.state + ",OldSubState = " + session.stateInfo.substate + ",NewState = " + stateclient + ",NewSubState = " + substateclient);

        val appCtx = applicationContext as TaxiApplication
        val fPrefs = appCtx.prefs

        when (stateclient) {
			-1 -> { // finish app
				finish()
			}
			
			-5 -> {
                startActivity(
                    Intent(
                        this,
                        frmGPSMeter::class.java
                    ).putExtra("param_auto_run_in_wait_mode", true)
                )
				result = true;
			}

			-4 -> {
				result = true;
			}

			-2 -> {
				startActivity(Intent(this,frmGPSMeter::class.java));
				result = true;
			}

			0 -> {
					// The check runs off the main thread and writes session.selectedPackage when
					// it completes.
					val bthread = object : Thread() {
						override fun run() {
							checkInstalledBlockingApps()
						}
					}
					bthread.start()
                
					// This read does not wait for the thread above, so it sees whatever package is
					// stored at this moment.
					val selected = session.selectedPackage
					// The block screen opens only when credentials exist and a package is stored.
					// It receives that package's name and description.
					if (fPrefs.getCredentials()!=null  && selected!=null) {
		                startActivity(
                            Intent(this, frmBlockByState::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            ).putExtra(
                                "pkgname", selected.getPkgName()
                            ).putExtra(
                                "appname", selected.getPkgDescr()
                            )
                        )
					} 
					else {
						// show stoyanList
						startActivity(
                            Intent(
                                this,
                                frmStoyanList::class.java
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        )
					}		
					result = true;
			}
			
			// Every state in this list opens the block screen with no extras.
			1,2,3,4,5,15,17,151 -> {
					startActivity(Intent(this,frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					result = true;
			}

			6 -> {
				when (substateclient) {
					6,7 -> { 
		                startActivity(
                            Intent(
                                this,
                                frmOrderArriving::class.java
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        );
						result = true;
					}	
					8,9 -> {
							startActivity(Intent(this,frmGPSMeter::class.java));
							result = true; 
					}
					// Substate 0 resets the session state instead of launching anything.
					0 -> {
                        logger.debug("CatchError FAIL!!  OldState = " + session.stateInfo.state + ",OldSubState = " + session.stateInfo.substate);
                        session.resetState();
					}
				}
			}

			11 -> {
				startActivity(Intent(this,frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				// The refresh runs right after the block screen is requested.
				session.screenController.refresh()
				result = true;
			}
			
			12,121 -> {
					startActivity(Intent(this,frmOrderArriving::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					result = true;
			}
			
			13,131 -> {
				startActivity(Intent(this,frmReservOrderConfirm::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				result = true;
			}
		}

        return result
    }

	
	override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")
		val extras = this.intent.extras
		// getInt returns 0 for a missing key, so extras lacking these keys route as state 0,
		// substate 0.
		if (extras!==null){
			this.state = extras.getInt("stateclient")
			this.substate = extras.getInt("substateclient")
		} else {
            val pendingState = session.pendingStates.takePendingState()
            if (pendingState!==null) {
                state = pendingState.state
                substate = pendingState.substate
            } else {
                logger.error("notFound pendingState")
                finish()
                return
            }
		}

        logger.debug("CatchError 26 newState = " + state + ", newSubstate = " + substate)
		showFormForState(state,substate)
	}

	/**
	 * Only logs. The new intent's extras are not read, so routing happens only in onCreate.
	 */
	override fun onNewIntent(intent: Intent){
		logger.debug("onNewIntent")
		super.onNewIntent(intent)
	}	
}
