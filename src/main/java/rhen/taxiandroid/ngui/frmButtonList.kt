/*
 * Shows the tariffs from the application prefs as a single-column grid of full-width buttons and
 * returns the tapped one to the caller. onCreate calls populateButtons, which builds one
 * ButtonItem per tariff and hands the finished list to ButtonListAdapter before the grid gets the
 * adapter. The adapter's click handler puts the item's caption, idx, body and date into a result
 * Intent, sets RESULT_OK and finishes the activity. The cancel handler finishes without setting a
 * result.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Toast
import rhen.taxiandroid.ngui.databinding.MessageListBinding

class frmButtonList: BaseActivity<MessageListBinding>(ButtonListInflater) {

  internal inner class ButtonItem {
    var index = 0
    var body = ""
    var date = ""
      internal set
    var caption =  ""
      internal set

    /**
     * Returns the body alone when date is empty, otherwise "date - body". populateButtons sets
     * only index and body, so its items always show just the body.
     */
    val displayText: String get() = if ("" == date)
        body
    else
        "$date - $body"
  }

  internal inner class ButtonListAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Must be assigned before the adapter reaches the grid, because getCount reads it at once.
     */
    lateinit var buttonList: List<ButtonItem>

    override fun getItem(position: Int): ButtonItem {
      return buttonList[position]
    }

    override fun getCount(): Int {
      return buttonList.size
    }

    /**
     * Every row reports id 0, so clicks resolve the row through the button's tag, not through item
     * ids.
     */
    override fun getItemId(position: Int): Long {
      return 0
    }

    /**
     * A recycled view is cast to Button, which holds only because every row this adapter creates
     * is a Button.
     */
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
      val button: Button
      if (view == null) {
        button = Button(context)
        button.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
      } else {
        button = view as Button
      }
      button.text = buttonList[position].displayText
      // Records the row position on the button so the click listener finds the right item even
      // after the button is reused for another row.
      button.tag = position
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
      button.minLines = 2

      // The listener is replaced on every bind, so a reused button always reports its current row.
      button.setOnClickListener { clicked ->
          val selectedIdx = (clicked as Button).tag as Int
          val bi = buttonList[selectedIdx]
          val selectedIndex = bi.index
          val result = Intent()
          result.putExtra("caption", bi.caption)
          result.putExtra("idx", bi.index)
          result.putExtra("body", bi.body)
          result.putExtra("date", bi.date)

          setResult(Activity.RESULT_OK, result)
          (context as Activity).finish()
      }
      return button
    }
  }

  private fun populateButtons() {
    val displayMetrics = DisplayMetrics()
    // Sizes the grid to 85% of the screen height and the full width; on a 1920-pixel-tall screen
    // the height becomes 1632.
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    var params = binding.gridView.getLayoutParams()
    params.height = (displayMetrics.heightPixels * 0.85).toInt()
    params.width = displayMetrics.widthPixels
    binding.gridView.setLayoutParams(params)
    binding.gridView.numColumns = 1

    val listAdapter = ButtonListAdapter(this)

    val buttonList = ArrayList<ButtonItem>()
    // component1 of each tariff becomes the returned idx and component2 becomes the button text.
    for (tariffInfo in (applicationContext as TaxiApplication).prefs.tariffs()) {
      val bi = ButtonItem()
      bi.index = tariffInfo.component1()
      bi.body = tariffInfo.component2()
      buttonList.add(bi)
    }
    listAdapter.buttonList = buttonList
    // With no tariffs the grid stays empty and the empty label explains why.
    if(buttonList.size > 0){
      binding.emptyText.visibility = View.GONE
    }
    else{
      binding.emptyText.visibility =  View.VISIBLE
      binding.emptyText.text =  "НЕТ ДОСТУПНЫХ ТАРИФОВ"
    }
    binding.gridView.setAdapter(listAdapter)
    binding.gridView.setOnItemClickListener { _, itemView, _, _ -> Toast.makeText(this@frmButtonList, "Выбран пункт списка: " + (itemView as Button).text, 2000).show() }
  }

  fun onClickBtnCansel(view: View) {
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Android requires window features before any content view is added, so this runs ahead of
    // super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)

    populateButtons()


  }

}
