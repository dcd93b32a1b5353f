/*
 * Carries the result of a fiscal check request as either a URL or an optional error text. It maps
 * that result to and from three map keys, and the "s" flag chooses the branch.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Ответ на запрос фискального чека: ссылка на чек или текст ошибки.
 */
class PacketFiscalCheckResponse(val result: FiscalCheckResult) : AbstractPacketUniversal() {

    /**
     * The class is sealed, so the when in writeUniversalInternal covers every case without an else
     * branch.
     */
    sealed class FiscalCheckResult {
        data class Success(val url: String) : FiscalCheckResult()
        data class Error(val errMsg: String?) : FiscalCheckResult()
    }

    override fun toString(): String = "PacketFiscalCheckResponse [result=$result]"

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        when (result) {
            is FiscalCheckResult.Success -> {
                out_.putBool(FISCAL_SUCCESS, true)
                out_.putString(FISCAL_URL, result.url)
            }
            is FiscalCheckResult.Error -> {
                out_.putBool(FISCAL_SUCCESS, false)
                // No error text is sent for a null message, so the reader gives null back.
                if (result.errMsg != null) out_.putString(FISCAL_ERROR, result.errMsg)
            }
        }
    }

    companion object {
        private const val FISCAL_SUCCESS = "s"
        private const val FISCAL_URL = "URL"
        private const val FISCAL_ERROR = "m"

        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketFiscalCheckResponse {
            val map = getMapDataWrapper(`in`)
            // A missing "s" counts as false, so an empty map reads back as Error(null), while a
            // true flag with no URL gives Success("").
            val result = if (map.getBool(FISCAL_SUCCESS, false))
                FiscalCheckResult.Success(map.getString(FISCAL_URL, ""))
            else
                FiscalCheckResult.Error(if (map.contains(FISCAL_ERROR)) map.getString(FISCAL_ERROR, "") else null)
            return PacketFiscalCheckResponse(result)
        }
    }
}
