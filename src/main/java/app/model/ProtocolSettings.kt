/*
 * One shared AddressRecord.ICoder that URL-encodes text as UTF-8 and decodes it back: "a b/c"
 * becomes "a+b%2Fc" and returns as "a b/c".
 */
package app.model

import java.net.URLDecoder
import java.net.URLEncoder
import rhen.taxiandroid.protocol.AddressRecord

/**
 * The coder the screens hand to AddressRecord when they pack an address list into one string
 * (for an intent extra) and parse it back: each text is URL-encoded, so it holds no separator.
 */
object ProtocolSettings {
    private val coder = object : AddressRecord.ICoder {
        override fun encode(in_: String): String = URLEncoder.encode(in_, "UTF-8")

        override fun decode(in_: String): String = URLDecoder.decode(in_, "UTF-8")
    }

    fun current(): AddressRecord.ICoder = coder
}
