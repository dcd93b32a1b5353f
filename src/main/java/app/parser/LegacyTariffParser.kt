/*
 * Binds a tariff from the old XML text through LegacyXmlReader.
 */
package app.parser

import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Тариф в старом текстовом (XML) формате.
 */
object LegacyTariffParser {

    fun parseTariff(text: String): TaxometrTariff =
        LegacyXmlReader.read(text, TaxometrTariff::class.java)
}
