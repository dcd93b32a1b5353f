/*
 * Shows a blocking screen that keeps the driver on it until a block is resolved. It works in one
 * of two modes. If it was opened with extras naming an incompatible app, it offers that app's
 * system settings. Otherwise it follows the numeric state from session.getBlockState(). UpdateUI
 * turns that state into the message, the main button's label and icon, and which panels are
 * visible. The click handlers switch on the same code to open follow-up screens or to run session
 * requests on Dispatchers.Default behind a progress indicator. onActivityResult continues those
 * flows by request code.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import rhen.taxiandroid.ngui.databinding.FrmblockbystateBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.net.NetException



/**
 * Экран блокировки по состояниям
 */
class frmBlockByState : BaseActivity<FrmblockbystateBinding>(FrmblockbystateBinding::inflate) {

	// экран открыт с указанием несовместимого приложения
	private var initiated: Boolean = false
	/**
	 * Set to true once app settings are opened and cleared when the window regains focus; no other
	 * code in this file reads it.
	 */
	private var skipMonitorCheck: Boolean = false
	private var pkgName = ""
	private var appName = ""

	/**
	 * In the incompatible-app mode this returns early, so no state-based layout is applied. A
	 * state code not listed in the when leaves every view as it was.
	 */
	private fun UpdateUI() {

		if (initiated) {
			binding.txtMessage.text = "Ошибка при запуске программы. Обнаружено несовместимое приложение '" + appName + "'."
			binding.btnMainAction.text = "Настройка"
			binding.btnMainAction.visibility = View.VISIBLE
			binding.txtDetails.visibility = View.GONE
			binding.layoutActions.visibility = View.GONE
			return
		}

		// The message is set before the state is checked, so state 0 still writes it just before
		// the screen finishes.
		binding.txtMessage.text = session.getBlockState().getMessage()

		//Настраиваем кнопку действия
		when (session.getBlockState().getState()) {
			// State 0 means nothing is blocking, so the screen closes itself.
			0 -> {
				finish() //закрываем экран блокировки
			}
			2 -> {
				//фотоосмотр
				binding.btnMainAction.setCompoundDrawablesWithIntrinsicBounds(
					null, resources.getDrawable(
						R.drawable.photo_osmotr
					), null, null
				)
				binding.btnMainAction.setText("Пройти фотоосмотр")
				binding.btnMainAction.visibility = View.VISIBLE
				//показываем дополнительный текст, если он задан
				if (session.getBlockState().getDetails().isNotEmpty()) {
					binding.txtDetails.visibility = View.VISIBLE
					binding.txtDetails.setText(session.getBlockState().getDetails())
				} else binding.txtDetails.visibility = View.GONE
				binding.layoutActions.visibility = View.VISIBLE
			}
			4 -> {
				//скрываем кнопки
				binding.btnMainAction.visibility = View.GONE
				binding.txtDetails.visibility = View.GONE
				binding.layoutActions.visibility = View.GONE
				// This also hides the pay-by-card button. onCreate sets that button from prefs
				// before calling UpdateUI, so state 4 overrides the preference.
				binding.btnPayByCard.visibility = View.GONE
			}
			3 -> {
				//показываем кнопки
				binding.btnMainAction.visibility = View.GONE
				binding.txtDetails.visibility = View.VISIBLE
				binding.layoutActions.visibility = View.VISIBLE
			}
			1 -> {
				//нет смены, требуется открыть
				binding.btnMainAction.setCompoundDrawablesWithIntrinsicBounds(
					null, resources.getDrawable(
						R.drawable.open_smena
					), null, null
				)
				binding.btnMainAction.text = "Открыть смену"
				binding.btnMainAction.visibility = View.VISIBLE
				binding.txtDetails.visibility = View.VISIBLE
				binding.layoutActions.visibility = View.VISIBLE

			}

			// All three codes share one close button. The click handler tells them apart: 11 and
			// 15 reload the state, while 151 reloads the whole app.
			11, 15, 151 -> {
				//кнопка закрытия
				binding.btnMainAction.setCompoundDrawablesWithIntrinsicBounds(
					resources.getDrawable(
						R.drawable.close
					), null, null, null
				)
				binding.btnMainAction.text = "Закрыть"
				binding.btnMainAction.visibility = View.VISIBLE
				binding.layoutBottom.visibility = View.GONE
			}

			5 -> {
				//обещанный платеж
				binding.btnMainAction.setCompoundDrawablesWithIntrinsicBounds(
					resources.getDrawable(
						R.drawable.payment
					), null, null, null
				)
				binding.btnMainAction.text = "Обещанный платёж"
				binding.btnMainAction.visibility = View.VISIBLE
				binding.txtDetails.visibility = View.VISIBLE
				binding.layoutActions.visibility = View.VISIBLE
			}

			// Reuses the payment icon; clicking opens frmNews with showtype 6.
			17 -> {
				//подтвердить номер телефона
				binding.btnMainAction.setCompoundDrawablesWithIntrinsicBounds(
					resources.getDrawable(
						R.drawable.payment
					), null, null, null
				)
				binding.btnMainAction.text = "Подтвердить номер телефона"
				binding.btnMainAction.visibility = View.VISIBLE
				binding.txtDetails.visibility = View.GONE
				binding.layoutActions.visibility = View.GONE
				binding.btnPayByCard.visibility = View.GONE
			}
		}
	}

	/**
	 * Any non-null extras bundle turns on the incompatible-app mode, even if neither key is
	 * present. Missing keys become empty strings.
	 */
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		initiated = false
		val extras = intent.extras
		if (extras != null) {
			pkgName = extras.getString("pkgname") ?: ""
			appName = extras.getString("appname") ?: ""
			initiated = true
		}

		//показываем кнопку оплаты картой
		if (prefs.isPayByCardEnabled()) binding.btnPayByCard.visibility = View.VISIBLE
		else binding.btnPayByCard.visibility = View.GONE
		// Runs after the pay-by-card visibility is set, so states 4 and 17 can hide that button
		// again.
		this.UpdateUI()
	}

	// кнопка «Назад» отключена
	override fun onKeyDown(
		keyCode: Int,
		event: KeyEvent
	): Boolean {
		// Returning true consumes Back, so the screen can only be left through its buttons or when
		// the state becomes 0.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true
		}
		return super.onKeyDown(keyCode, event)
	}

	//срабатывает при смене фокуса формы
	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)

		// The flag is cleared only when focus returns; losing focus leaves it unchanged.
		if (hasFocus && skipMonitorCheck) {
			skipMonitorCheck = false
		}
	}

	//Кнопка главного действия
	fun onClickBtnMainAction(view: View) {
		// In the incompatible-app mode the state code is ignored and the stored package's settings
		// page opens.
		if (initiated) {
			openAppSettings(this, pkgName)
		} else {
			when (session.getBlockState().getState()) {
				2 -> {
					// The progress indicator is shown on Main, the request runs on Default, and
					// the indicator is hidden in finally. A null result opens nothing. Otherwise
					// frmConfirmation shows the message, with each literal backslash-n pair turned
					// into a real newline, and shows its button only if the request succeeded.
					lifecycleScope.launch {
						// hideProgress sits in finally, so the waiting indicator closes even when
						// the request throws.
						withContext(Dispatchers.Main) { showProgress() }
						val rv = try {
							withContext(Dispatchers.Default) { session.requestPhotoOsmotrInfo() }
						} finally {
							withContext(Dispatchers.Main) { hideProgress() }
						}
						if (rv != null) {
							startActivityForResult(
								Intent(
									this@frmBlockByState,
									frmConfirmation::class.java
								)
									.putExtra("namebutton", "Фотоосмотр")
									.putExtra("text", rv.message.replace("\\n", "\n"))
									.putExtra("iconid", R.drawable.photo_osmotr)
									.putExtra("visiblebtn", rv.isSuccessful), REQUEST_PHOTO
							)
						}
					}
				}
				1 -> {
					startActivity(Intent(this, frmOpenSmena::class.java))
				}

				// This is the same pattern for the promised payment. A confirmed dialog returns
				// through REQUEST_CONFIRM, and only then is the credit actually requested.
				5 -> {
					lifecycleScope.launch{
						withContext(Dispatchers.Main) { showProgress() }
						val rv = try {
							withContext(Dispatchers.Default) { session.requestCreditInfo() }
						} finally {
							withContext(Dispatchers.Main) { hideProgress() }
						}
						if (rv != null) {
							startActivityForResult(
								Intent(
									this@frmBlockByState,
									frmConfirmation::class.java
								)
									.putExtra("namebutton", "Взять")
									.putExtra("text", rv.message.replace("\\n", "\n"))
									.putExtra("iconid", R.drawable.payment)
									.putExtra("visiblebtn", rv.isSuccessful),
								REQUEST_CONFIRM
							)
						}
					}
				}

				11, 15 -> {
					session.reloadState()
				}

				151 -> {
					session.reloadApp()
				}

				17 -> startActivity(
					Intent(
						this,
						frmNews::class.java
					).putExtra("showtype", 6)
				)
			}
		}
	}

	//Кнопка перехода на экран изменения тарифа
	fun onClickBtnChangeTariff(view: View) {
		startActivity(
			Intent(
				this,
				frmNews::class.java
			).putExtra("showtype", 1)
		)
	}

	//Кнопка оплаты картой
	fun onClickBtnPayByCard(view: View) {
		// The preference is checked again on click, so the button does nothing if the setting was
		// turned off after onCreate.
		if (prefs.isPayByCardEnabled()) startActivity(
			Intent(this, frmNews::class.java).putExtra(
				"showtype",
				3
			)
		)
	}

	//кнопка выхода
	fun onClickBtnExit(view: View) {
		// The session is paused before the screen finishes.
		session.pause()
		Toast.makeText(this, "ВЫХОД", Toast.LENGTH_LONG).show()
		finish()
	}

	//кнопка фотоосмотра
	fun onClickBtnPhotoosmotr(view: View) {
		// In state 2 this button asks to delay the photo inspection instead of starting it. An
		// unsuccessful reply is shown as an alert, and a NetException is shown as a send error. In
		// any other state it runs the same confirmation flow as the main button for state 2.
		if (session.getBlockState().getState() == 2) {
			lifecycleScope.launch {
				try {
					withContext(Dispatchers.Main) { showProgress() }
					val rv = try {
						withContext(Dispatchers.Default) { session.takeDelayPhotoosmotr(true) }
					} finally {
						withContext(Dispatchers.Main) { hideProgress() }
					}
					if (rv != null) {
						if (!(rv.isSuccessful)) session.showAlert("Сообщение", rv.message)
					}
				} catch (nex: NetException) {
					nex.printStackTrace()
					session.showMessage("Ошибка", "Ошибка при отправке сообщения!")
				}
			}
		} else lifecycleScope.launch {
			withContext(Dispatchers.Main) { showProgress() }
			val rv = try {
				withContext(Dispatchers.Default) { session.requestPhotoOsmotrInfo() }
			} finally {
				withContext(Dispatchers.Main) { hideProgress() }
			}
			if (rv != null) {
				startActivityForResult(
					Intent(
						this@frmBlockByState,
						frmConfirmation::class.java
					)
						.putExtra("namebutton", "Фотоосмотр")
						.putExtra("text", rv.message.replace("\\n", "\n"))
						.putExtra("iconid", R.drawable.photo_osmotr)
						.putExtra("visiblebtn", rv.isSuccessful), REQUEST_PHOTO
				)
			}
		}
	}

	//обработка результатов дочерних экранов
	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
		// A confirmed photo inspection opens frmPhotoOsmotr and closes this screen.
		if (resultCode == RESULT_OK && requestCode == REQUEST_PHOTO) {
			startActivity(Intent(this, frmPhotoOsmotr::class.java))
			finish() //выходим с экрана
		}
		// The credit reply's message replaces the blocking message in place; the state is not
		// reloaded here.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CONFIRM) {
			lifecycleScope.launch {
				withContext(Dispatchers.Main) { showProgress() }
				val rv = try {
					withContext(Dispatchers.Default) { session.requestCredit() }
				} finally {
					withContext(Dispatchers.Main) { hideProgress() }
				}
				if (rv != null) binding.txtMessage.text = rv.message
			}
		}
		if (resultCode == RESULT_OK && requestCode == REQUEST_RATE) {
			// If data is null or has no "rate" extra, the rating is 0. That value is sent for the
			// order of the current block state, and then the state is reloaded.
			val rate = data?.getIntExtra("rate", 0)?: 0
			//выставляем оценку
			session.rateOrder(session.getBlockState().getOrder().idx, rate)
			session.reloadState()
		}
	}

	private fun openAppSettings(
		context: Context,
		packageName: String
	) {
		val intent = Intent()
		intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
		// For pkgName "a.b" this builds the URI "package:a.b", which the settings action opens as
		// that app's details page.
		val uri: Uri = Uri.fromParts(SCHEME, packageName, null)
		intent.data = uri
		context.startActivity(intent)
		// Set after startActivity, so the flag is already true when this window loses focus to the
		// settings screen.
		skipMonitorCheck = true
	}

	companion object {
		/**
		 * These codes tag startActivityForResult calls so onActivityResult can route each result;
		 * they must stay distinct.
		 */
		private const val REQUEST_PHOTO = 1
		private const val REQUEST_CONFIRM = 2
		private const val REQUEST_RATE = 3
		private const val SCHEME = "package"
		private const val APP_PKG_NAME_EXTRA = "com.android.settings.ApplicationPkgName"
		private const val PKG_EXTRA = "pkg"
		private const val SETTINGS_PACKAGE = "com.android.settings"
		private const val INSTALLED_APP_DETAILS_ACTIVITY =
			"com.android.settings.InstalledAppDetails"
	}
}
