/*
 * Custom row view for one StoyanRecord, showing its name, a count line, an optional distance and a
 * background colour that depends on state. bind must run before refresh, because refresh reads the
 * lateinit record, state and settings that bind stores. refresh chooses the colour by priority and
 * tracks whether it holds a ready colour or a resource id to resolve.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.StoyanBoxBinding
import app.model.AppSettings
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord
import java.math.RoundingMode
import java.text.DecimalFormat

@SuppressLint("ViewConstructor")
class StoyanBox(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private lateinit var stoyanRec: StoyanRecord
    private lateinit var stateStorage: PacketStoyanFullResponse
    private var orderCount: Int = 0
    private lateinit var arrayAttr: TypedArray
    private lateinit var prefs : AppSettings
    private val binding =
        StoyanBoxBinding.inflate(
            LayoutInflater.from(context), this, true)

    init {
        setAttrArr(context)
    }

    /**
     * Returns null when the record has no orders, so no distance is shown. Distances below 950
     * become rounded metres, so 420.6 gives "421 м". Larger ones become kilometres with at most
     * one decimal, rounded half-up, so 1260 gives 1.3 км.
     */
    private fun formatDistance(distance: Double): String? {
        if (stoyanRec.orderCount > 0) {
            return if (distance < 950.0) {
                Math.round(distance).toString() + " м"
            } else {
                val df = DecimalFormat("#.#")
                df.roundingMode = RoundingMode.HALF_UP
                df.format(distance / 1000) + " км"
            }
        } else {
            return null
        }
    }

    private fun storeState(
        iPacketStoyanFullResponse: PacketStoyanFullResponse?,
        iPrefs:AppSettings,
    ) {
        prefs = iPrefs
        // A null packet is replaced by an empty default state, so stateStorage is always
        // initialised.
        if (iPacketStoyanFullResponse == null) {
            stateStorage = PacketStoyanFullResponse(
                mutableListOf(), false, 0, 0, mutableListOf(), mutableListOf(),
                0
            )
        } else {
            stateStorage = iPacketStoyanFullResponse
        }
    }

    private fun setAttrArr(context: Context) {
        // Index 0 is the theme background and index 1 the primary text colour; refresh reads only
        // index 0.
        arrayAttr = context.theme.obtainStyledAttributes(
            intArrayOf(
                android.R.attr.colorBackground,
                android.R.attr.textColorPrimary
            )
        )
    }

    fun bind(
        iStoyanRec: StoyanRecord,
        iPacketStoyanFullResponse: PacketStoyanFullResponse,
        iPrefs: AppSettings,
    ) {
        stoyanRec = iStoyanRec
        orderCount =
            iStoyanRec.orderCount
        storeState(iPacketStoyanFullResponse, iPrefs)
    }

    fun refresh() {
        // true when color already holds a color value, false when it holds a color resource id
        var isIconsColor = false
        var color = arrayAttr.getColor(
            0, 0xFF00FF
        )
        var positionPrefix = ""
        if (stateStorage.isCheckedOnStoyan) {
            if (stoyanRec.idx == stateStorage.currentStoyanId) {
                // For the current stoyan while checked in, a position of 3 turns the count line
                // into something like "3/5-2".
                positionPrefix = positionPrefix + stateStorage.currentStoyanPosition + '/'
            }
        }
        // The colour is chosen in this order: red for a finished rayon, then blue for the current
        // stoyan. Otherwise the record's own colour is used when it has orders, colorOrders when
        // it has orders but colorRGB is 0, and the theme background in every other case.
        if (stoyanRec.isFinishRayon) {
            color = R.color.colorRed
        } else if (stateStorage.isCheckedOnStoyan && stoyanRec.idx == stateStorage.currentStoyanId) {
            color = R.color.colorBlue
        } else {
            isIconsColor = true
            if (stoyanRec.orderCount > 0) {
                if (stoyanRec.colorRGB != 0) {
                    // Plain integer subtraction, so 0x1336699 becomes 0x336699.
                    color = stoyanRec.colorRGB - 0x1000000
                } else {
                    color = R.color.colorOrders
                    isIconsColor = false
                }
            }
        }

        binding.distanceText.visibility = GONE
        val idx = stoyanRec.idx
        binding.nameText.text =
            stoyanRec.name

        // Rows with idx -1 show only orderCount plus a distance from the Session singleton. Other
        // rows show ekipCount-orderCount after any position prefix.
        if (idx == -1) {
            binding.countText.text = stoyanRec.orderCount.toString()
            val mySession = Session.getInstance()!!
            val result = mySession.getDistance()
            if (result != null) {
                // Shown only when there are orders. A null distance makes the text INVISIBLE so it
                // keeps its space, while no orders leaves it GONE.
                if (formatDistance(result) != null) {
                    binding.distanceText.visibility = VISIBLE
                    binding.distanceText.text = formatDistance(result)
                }
            } else {
                binding.distanceText.visibility = INVISIBLE
            }
        } else {
            binding.countText.text =
                positionPrefix + stoyanRec.ekipCount + '-' + stoyanRec.orderCount
        }

        // Resource ids from the red, blue or orders branches are resolved to colours here.
        if (!isIconsColor) {
            color = resources.getColor(color)
        }
        // The theme code is added to the colour as a plain integer before the colour is applied.
        setBackgroundColor(color+prefs.getThemeCode())
    }
}
