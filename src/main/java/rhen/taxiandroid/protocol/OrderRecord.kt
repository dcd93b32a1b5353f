/*
 * Holds one order as a data record and converts it to and from a MapDataWrapper, where each field
 * is stored under a key made of a field name followed by the order's index, so several orders can
 * share one map. The companion's read builds a record from those keys, using a default for every
 * missing key, and the instance method write puts them back. Both hand the tariff, the shown cost
 * and the address list to their own readers and writers, which use matching key schemes. Nested
 * types carry the shown cost with its kind, the payment status codes and a pass-through address
 * coder, and nullOrderRecord serves as a ready-made empty order.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Most fields are read-only, but tariff, priority and fiscalUrl are var and can be changed on a
 * shared instance after it is built.
 */
data class OrderRecord(
	val idx: Int,
	val phoneCat: String,
	val from: String,
	val to: String,
	val fio: String,
	val comment: String,
	val distance: Int,
	val nameLogo: String,
	val statusComplete: String,
	val latitude: Double,
	val longitude: Double,
	val takenreserve: Boolean,
	val predvar: Boolean,
	val pickupTime: Date?,
	val color: Int,
	val waitingList: String,
	val rating: Int,
	val ratingCnt: Int,
	var tariff: TaxometrTariff?,
	var priority: Int = 0,
	val zagorodFrom: Boolean = false,
	val zagorodTo: Boolean = false,
	val maxcredit: BigDecimal,
	val maxcredit_percent: BigDecimal,
	val isbonustrip: Boolean,
	val paymenttype: Int,
	val phone: String,
	val addressList: List<AddressRecord>,
	val fineInfo: String,
	val arrivingTimeMinutes: BigDecimal,
	val idxDistrict: Int,
	val displayCostRecord: DisplayCostRecord,
	val isCanClientLate: Boolean,
	val isCanTaxWaitTime: Boolean,
	val isCanCancelOrder: Boolean,
	val paymentStatus: PaymentStatus,
	var fiscalUrl: String,
	val timestampCancelOrderEnabled: Long,
	val timestampShowcancelordertimeUntil: Long,
	val lastOrderChatMessageId: String?,
	val isChatAvailable: Boolean,
	val predvarCanEarlyConfirm: Boolean = false,
) {

	companion object {
		/**
		 * These are the values expected in paymenttype. When the key is absent, read falls back to
		 * 0, which is PAYMENTTYPE_CASH.
		 */
		const val PAYMENTTYPE_CASH = 0

		const val PAYMENTTYPE_DOG = 1

		const val PAYMENTTYPE_CARD = 2

		/**
		 * An empty order with zeros, blanks and false. idxDistrict is -1, the same fallback read
		 * uses, but waitingList is "1" rather than read's "1,3,5,7,9", so this record and one read
		 * from an empty map are not equal.
		 */
		val nullOrderRecord = OrderRecord(
			idx = 0,
			phoneCat = "",
			from = "",
			to = "",
			fio = "",
			comment = "",
			distance = 0,
			nameLogo = "",
			statusComplete = "",
			latitude = 0.0,
			longitude = 0.0,
			takenreserve = false,
			predvar = false,
			pickupTime = null,
			color = 0,
			waitingList = "1",
			rating = 0,
			ratingCnt = 0,
			tariff = null,
			priority = 0,
			zagorodFrom = false,
			zagorodTo = false,
			maxcredit = BigDecimal.ZERO,
			maxcredit_percent = BigDecimal.ZERO,
			isbonustrip = false,
			paymenttype = 0,
			phone = "",
			addressList = mutableListOf<AddressRecord>(),
			fineInfo = "",
			arrivingTimeMinutes = BigDecimal.ZERO,
			idxDistrict = -1,
			displayCostRecord = DisplayCostRecord(),
			isCanClientLate = false,
			isCanTaxWaitTime = false,
			isCanCancelOrder = false,
			paymentStatus = PaymentStatus.UNKNOWN,
			fiscalUrl = "",
			timestampCancelOrderEnabled = 0L,
			timestampShowcancelordertimeUntil = 0L,
			lastOrderChatMessageId = "",
			isChatAvailable = false,
			predvarCanEarlyConfirm = false,
		)

		/**
		 * Arguments are passed by position, so their order must stay in step with the
		 * constructor's parameters. Priority is never stored and always comes back as 0. A missing
		 * pickupTime gives null, and the tariff is read under the suffix index followed by "1", so
		 * index 3 uses "31", the same suffix write uses.
		 */
		fun read(content: MapDataWrapper, index: Int): OrderRecord {
			return OrderRecord(
				content.getInt("idx$index", -1),
				content.getString("phoneCat$index", ""),
				content.getString("from$index", ""),
				content.getString("to$index", ""),
				content.getString("fio$index", ""),
				content.getString("comment$index", ""),
				content.getInt("distance$index", 0),
				content.getString("namelogo$index", ""),
				content.getString("statusComplete$index", ""),
				content.getDouble("latitude$index", 0.0),
				content.getDouble("longitude$index", 0.0),
				content.getBool("takenreserve$index", false),
				content.getBool("predvar$index", false),
				content.getDateTimeOrNull("pickupTime${index}"),
				content.getInt("color$index", 0),
				content.getString("waitingList$index", "1,3,5,7,9"),
				content.getInt("rating$index", 0),
				content.getInt("ratingCnt$index", 0),
				TaxometrTariff.readUniversalInternal(content, "${index}1"),
				0,
				content.getBool("zagorodfrom$index", false),
				content.getBool("zagorodto$index", false),
				content.getBigDecimal("maxcredit$index", BigDecimal.ZERO),
				content.getBigDecimal("maxcredit_percent$index", BigDecimal.ZERO),
				content.getBool("isbonustrip$index", false),
				content.getInt("paymenttype$index", 0),
				content.getString("phone$index", ""),
				AddressRecord.parseFromStr(content.getString("adrtolist$index", ""), dumpCoder),
				content.getString("fineinfo$index", ""),
				content.getBigDecimal("arrivingTimeMinutes$index", BigDecimal.ZERO),
				content.getInt("idxDistrict$index", -1),
				DisplayCostRecord.read(content, index),
				content.getBool("canClientLate$index", false),
				content.getBool("canTaxWaitTime$index", false),
				content.getBool("canCancelOrder$index", false),
				PaymentStatus.fromCode(content.getInt("paymentStatus$index", PaymentStatus.UNKNOWN.code)),
				content.getString("fiscalUrl$index", ""),
				content.getLong("timestampCancel$index", 0L),
				content.getLong("timestampShowcancelordertimeUntil$index", 0L),
				content.getString("lastOrderChatMessageId$index", ""),
				content.getBool("isChatAvailable$index", false),
				content.getBool("predvarCanEarlyConfirm$index", false),
			)
		}

		/**
		 * Both read and write use this one coder, so the address list string comes back exactly as
		 * it was packed.
		 */
		private val dumpCoder = DumpCoder()

		/**
		 * Pads to two digits by prefixing "00" and keeping the last two characters. 5 becomes
		 * "005" and then "05", while 123 becomes "00123" and then "23", so higher digits are
		 * dropped.
		 */
		fun normalize(i: Int): String {
			return ("00" + i).substring(("00" + i).length - 2)
		}
	}

	data class DisplayCostRecord(
		val cost: BigDecimal = BigDecimal.ZERO,
		val type: Type = Type.UNKNOWN
	) {
		enum class Type { UNKNOWN, FIXED, APPROXIMATE }

		companion object {
			/**
			 * A missing ordercost gives zero. The kind is looked up by enum name, and a stored
			 * name that matches no Type makes valueOf throw IllegalArgumentException.
			 */
			fun read(content: MapDataWrapper, index: Int): DisplayCostRecord {
				val cost = content.getBigDecimal("ordercost$index", BigDecimal.ZERO)
				val type = Type.valueOf(content.getString("ordercosttype$index", "UNKNOWN"))
				return DisplayCostRecord(cost, type)
			}

			/**
			 * Stores the kind by its enum name, which is the form read expects back.
			 */
			fun write(content: MapDataWrapper, index: Int, record: DisplayCostRecord) {
				content.putBigDecimal("ordercost$index", record.cost)
				content.putString("ordercosttype$index", record.type.name)
			}
		}
	}

	// Address list coder that stores the strings unchanged
	private class DumpCoder : AddressRecord.ICoder {
		override fun encode(in_: String): String {
			return in_
		}

		override fun decode(in_: String): String {
			return in_
		}
	}

	/**
	 * Each status has a numeric code, and the map stores the code rather than the enum name, so
	 * the order of declaration does not matter.
	 */
	enum class PaymentStatus(val code: Int) {
		PAYMENT_INPROGRESS(1),
		PAYMENT_MANUAL_AWAITNG(4),
		PAYED_BY_CARD(2),
		PAYED_BY_CARD_DIRECT(3),
		PAYED_BY_DOGOVOR(5),
		PAYED_BY_CASH(6),
		PAYMENT_MANUAL_TIMEOUT_MAY_BE_CASH(99),
		UNKNOWN(0);

		companion object {
			/**
			 * Searches every entry for a matching code. An unlisted code such as 7 falls back to
			 * UNKNOWN instead of failing.
			 */
			fun fromCode(code: Int): PaymentStatus {
				return entries.firstOrNull { it.code == code } ?: UNKNOWN
			}
		}
	}

	/**
	 * Splits on commas and keeps only the pieces that parse as integers. "1,x,5" gives [1, 5], "
	 * 3" is dropped because of its space, and an empty string gives an empty list.
	 */
	fun waitingListAsList(): List<Int> {
		val out = mutableListOf<Int>()
		waitingList.split(",").forEach { str ->
			val n = str.toIntOrNull()
			if (n != null) out.add(n)
		}
		return out
	}

	/**
	 * A zero deadline means there is no time limit, so the result follows isCanCancelOrder alone.
	 * Otherwise now must be strictly before the deadline: with a deadline of 1000, now 999 gives
	 * true and now 1000 gives false.
	 */
	fun isCanCancelOrderWithTime(nowTimestamp: Long): Boolean {
		if (!isCanCancelOrder) return false
		if (timestampShowcancelordertimeUntil == 0L) return isCanCancelOrder
		return timestampShowcancelordertimeUntil > nowTimestamp
	}

	/**
	 * Writes under the same keys read uses, plus several keys that read never loads back.
	 */
	fun write(content: MapDataWrapper, index: Int) {
		content.putInt("idx$index", idx)
		content.putString("from$index", from)
		content.putString("to$index", to)
		content.putString("fio$index", fio)
		content.putString("comment$index", comment)
		content.putString("phoneCat$index", phoneCat)
		// A constant zero is stored here regardless of the record's fields.
		content.putInt("waiting$index", 0)
		content.putInt("distance$index", distance)
		content.putString("namelogo$index", nameLogo)
		content.putString("statusComplete$index", statusComplete)
		content.putDouble("latitude$index", latitude)
		content.putDouble("longitude$index", longitude)
		content.putBool("takenreserve$index", takenreserve)
		content.putBool("predvar$index", predvar)
		content.putDateTime("pickupTime$index", pickupTime)
		// When there is no pickup time, the current time at the moment of writing is used, so the
		// three end-time keys below never get null.
		val endTime = pickupTime ?: Date()
		content.putDateTime("predvarEndTime$index", endTime)
		content.putDateTime("endTime$index", endTime)
		content.putDateTime("finishOrderTime$index", endTime)
		content.putInt("color$index", color)
		content.putString("waitingList$index", waitingList)
		content.putInt("rating$index", rating)
		content.putInt("ratingCnt$index", ratingCnt)
		// Uses the same index-plus-"1" suffix as read so the tariff can be found again. A null
		// tariff is passed through to writeUniversalInternal unchanged.
		TaxometrTariff.writeUniversalInternal(content, "${index}1", tariff)
		content.putBool("zagorodfrom$index", zagorodFrom)
		content.putBool("zagorodto$index", zagorodTo)
		content.putBigDecimal("maxcredit$index", maxcredit)
		content.putBigDecimal("maxcredit_percent$index", maxcredit_percent)
		content.putBool("isbonustrip$index", isbonustrip)
		content.putInt("paymenttype$index", paymenttype)
		content.putString("phone$index", phone)
		// Packed with the pass-through coder, so AddressRecord.parseFromStr in read receives the
		// same string.
		content.putString("adrtolist$index", AddressRecord.packToStr(addressList, dumpCoder))
		content.putString("fineinfo$index", fineInfo)
		content.putBigDecimal("arrivingTimeMinutes$index", arrivingTimeMinutes)
		content.putInt("idxDistrict$index", idxDistrict)
		DisplayCostRecord.write(content, index, displayCostRecord)
		content.putBool("canClientLate$index", isCanClientLate)
		content.putBool("canTaxWaitTime$index", isCanTaxWaitTime)
		content.putBool("canCancelOrder$index", isCanCancelOrder)
		content.putInt("paymentStatus$index", paymentStatus.code)
		content.putString("fiscalUrl$index", fiscalUrl)
		content.putLong("timestampCancel$index", timestampCancelOrderEnabled)
		content.putLong("timestampShowcancelordertimeUntil$index", timestampShowcancelordertimeUntil)
		content.putString("lastOrderChatMessageId$index", lastOrderChatMessageId)
		content.putBool("isChatAvailable$index", isChatAvailable)
		content.putBool("predvarCanEarlyConfirm$index", predvarCanEarlyConfirm)
	}
}
