/*
 * Lists the addresses passed in the "adrlist" extra and starts navigation to the one the user
 * picks. onCreate parses the extra with the current protocol settings, builds the navigation app
 * adapter and shows either the list or the empty label. AddressAdapter calls back onAddressChosen,
 * which warns about missing or imprecise coordinates and then always hands the address to
 * NavAppAdapter.chooseAndNavigate. The navigator button opens navigation with no destination.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import rhen.taxiandroid.ngui.databinding.ChooseAddressBinding
import app.model.ProtocolSettings
import rhen.taxiandroid.protocol.AddressRecord

class frmChooseAddress: BaseActivity<ChooseAddressBinding>(ChooseAddressInflater), AddressAdapter.AddressChooser {

 private lateinit var appListAdapter: NavAppAdapter
  private var addressList: List<AddressRecord> = arrayListOf()

  private fun selectAddress(item: AddressRecord){
    NavAppAdapter.chooseAndNavigate(this, appListAdapter, prefs, item.name, item.latitude, item.longitude, true, true)
  }

  override fun onAddressChosen(item: AddressRecord) {
    // Coordinates of exactly 0,0 count as unknown; the user is warned but navigation still starts.
    if(item.longitude == 0.0 && item.latitude == 0.0){
      Toast.makeText(this, "Внимание! Координаты адреса неизвестны", Toast.LENGTH_LONG).show()
    }
    else{
      // Any accuracy above zero counts as imprecise and only warns.
      if(item.accuracy > 0)
        Toast.makeText(this, "Внимание! Указанный адрес содержит не точные координаты", Toast.LENGTH_LONG).show()
    }
    selectAddress(item)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val intentExtras: Bundle? = intent.extras
    if(intentExtras != null) {
      // When extras exist, "adrlist" must be present, or the non-null assertion throws.
      val recComString =  intentExtras.getString("adrlist")!!
      addressList = AddressRecord.parseFromStr(recComString, ProtocolSettings.current())
    }

    // Built before the click listeners below, since both navigation paths read this lateinit
    // adapter.
    appListAdapter = NavAppAdapter.buildAppAdapter(this, session)
    if(addressList.size == 0) {
      binding.emptyText.visibility = View.VISIBLE
    }
    else {
      binding.emptyText.visibility = View.GONE
      binding.addressListView.setAdapter(AddressAdapter.create(this, addressList, session, this))
    }
    // Passes an empty name and 0,0 coordinates, so navigation opens with no target.
    binding.btnNavigator.setOnClickListener{ NavAppAdapter.chooseAndNavigate(this, appListAdapter, prefs, "", 0.0, 0.0, true, false)  }
    binding.btnCancel.setOnClickListener{
      finish()
    }

  }

  companion object

}
