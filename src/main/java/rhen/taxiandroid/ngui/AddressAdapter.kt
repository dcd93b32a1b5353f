/*
 * Shows a list of address records as one large bold button per row, each labelled by its place in
 * the route, and passes the tapped record to an AddressChooser. Instances come from the create
 * factory, which sets the list. getView stores each record in its button's tag, and the click
 * handler reads it back to call the chooser.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AddressRecord

/**
 * The constructor is private, so Factory.create is the way to build an adapter and give it its
 * list.
 */
class AddressAdapter private constructor(
    private val mContext: Activity,
    private val session: Session?,
    private val listener: AddressChooser
) : BaseAdapter() {

    private var mAddresses: List<AddressRecord> = ArrayList()
        set(value) {
            field = value
        }

    companion object Factory {
        fun create(
            act: Activity,
            list: List<AddressRecord>,
            session: Session,
            addressChooser: AddressChooser
        ): AddressAdapter {
            // The list is set after construction, so getCount reports zero until this block runs.
            return AddressAdapter(act, session, addressChooser).apply {
                mAddresses = list
            }
        }
    }

    override fun getCount(): Int {
        return mAddresses.size
    }

    override fun getItem(pos: Int): Any {
        return mAddresses[pos]
    }

    /**
     * The row id is the position itself, so ids change when the list order changes.
     */
    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(pos)
        val addr = item as AddressRecord
        // Row 0 is the start of the route. Later rows are numbered only when there are more than
        // two addresses. With three addresses, rows 1 and 2 read "Куда 1:" and "Куда 2:". With two
        // addresses, row 1 reads "Куда:".
        val addrType = when {
            pos == 0 -> "Откуда:"
            mAddresses.size > 2 -> "Куда $pos:"
            else -> "Куда:"
        }
        // A recycled view is reused as is, so every property below is set again for each row and
        // none is left from an earlier one.
        val btn = if (convertView == null) {
            Button(mContext).apply {
                layoutParams =
                    AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT
                    )
            }
        } else {
            convertView as Button
        }
        btn.setTypeface(null, Typeface.BOLD)
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        btn.text = "$addrType ${addr.name}"
        btn.minLines = 2
        // The tag carries the record to onButtonClick, because the listener gets only the view.
        btn.tag = addr
        btn.setOnClickListener { view -> onButtonClick(view) }
        return btn
    }

    private val dataHelper = NavAppAdapter.buildAppAdapter(mContext, session!!)

    /**
     * This casts the clicked view back to a Button and hands its tagged AddressRecord to the
     * chooser given at creation.
     */
    private fun onButtonClick(view: View?) {
        val btn = view as Button?
        val moreInfo = btn!!.tag as AddressRecord?
        listener.onAddressChosen(moreInfo!!)
    }

    interface AddressChooser {
        fun onAddressChosen(addr: AddressRecord)
    }
}
