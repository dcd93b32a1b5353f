/*
 * Each currency carries its display names, the prefixes of its sound names and two gender flags;
 * CurrencyFormatter uses the flags to choose between 1/2 and 1f/2f. Lookups search a fixed list of
 * four currencies in the companion, with RUB as the fallback of parse.
 */
package app.currency

/**
 * A currency the server can name in its prefs (PacketPrefsCommon.currency), with the short names
 * of its major and minor units and the grammatical gender of each (for spoken amounts).
 */
class Currency(
    val code: String,
    val majorName: String,
    val minorName: String,
    val majorSound: String,
    val minorSound: String,
    val majorFeminine: Boolean,
    val minorFeminine: Boolean
) {
    companion object {
        val RUB = Currency("RUB", "руб.", "коп.", "rub", "kop", false, true)
        private val all = listOf(
            RUB,
            Currency("KZT", "тг.", "тиын", "tenge", "tiyn", false, false),
            Currency("BYN", "бел. руб.", "коп.", "rub", "kop", false, true),
            Currency("UAH", "грн.", "коп.", "hrn", "kop", true, true)
        )

        /** The currency with this code (RUR is the old code of RUB), or null when unknown. */
        fun fromCode(code: String?): Currency? {
            // Trims and upper-cases first, so " rur " still maps to RUB, and a null code returns
            // null before any search.
            val c = code?.trim()?.uppercase() ?: return null
            return all.firstOrNull { it.code == c } ?: if (c == "RUR") RUB else null
        }

        fun byCode(code: String?): Currency? = fromCode(code)

        /** Like fromCode, but an unknown or missing code gives roubles. */
        fun parse(code: String?): Currency = fromCode(code) ?: RUB
    }
}
