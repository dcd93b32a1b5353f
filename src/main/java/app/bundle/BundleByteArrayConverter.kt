/*
 * Converts between a Bundle whose values are byte arrays and a Map<String, ByteArray>, in both
 * directions, so keyed byte data can move between code using either form.
 */
package app.bundle

import android.os.Bundle

import java.util.HashMap

/**
 * Helpers that convert between a Bundle of byte arrays and
 * `Map<String, ByteArray>`.
 */
object BundleByteArrayConverter {

    @JvmStatic
    fun bundleToByteArrayMap(bundle: Bundle?): Map<String, ByteArray> {
        val result = HashMap<String, ByteArray>()
        if (bundle == null) return result
        for (key in bundle.keySet()) {
            // Keys whose value is missing or not a byte array are skipped, and a null bundle
            // yields an empty map.
            val value = bundle.getByteArray(key) ?: continue
            result[key] = value
        }
        return result
    }

    @JvmStatic
    fun byteArrayMapToBundle(input: Map<String, ByteArray>): Bundle {
        val bundle = Bundle(input.size)
        for ((key, value) in input) {
            bundle.putByteArray(key, value)
        }
        return bundle
    }
}
