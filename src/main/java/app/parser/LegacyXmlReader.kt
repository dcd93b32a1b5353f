/*
 * Turns old XML text into the object classes by first building a Jackson tree from the XML and
 * then binding that tree. read moves to the root tag, readElement walks the children recursively,
 * and the shared mapper binds the result to the requested class.
 */
package app.parser

import android.util.Xml
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * Reads the older XML text form of the stored objects: one element per property, a list as
 * repeated elements of the list's name. The tree is bound to the same classes as the JSON form.
 */
internal object LegacyXmlReader {

    /**
     * Single values are accepted where an array is expected, because one child element becomes a
     * plain value rather than an array. Unknown elements are ignored.
     */
    private val mapper = ObjectMapper().registerKotlinModule()
        .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun <T> read(text: String, type: Class<T>): T {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(text))
        // Moves to the root start tag. The root's own name is dropped, and its children become the
        // top-level properties.
        parser.nextTag()
        return mapper.treeToValue(readElement(parser), type)
    }

    // An element with child elements becomes an object (repeated names become an array), any
    // other element its text.
    private fun readElement(parser: XmlPullParser): JsonNode {
        val obj = JsonNodeFactory.instance.objectNode()
        val text = StringBuilder()
        var hasChildren = false
        while (parser.next() != XmlPullParser.END_TAG) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    hasChildren = true
                    val name = parser.name
                    // Returns with the parser at the child's end tag, so the loop's next call
                    // moves past it.
                    val value = readElement(parser)
                    // For example, <a><x>1</x><x>2</x></a> gives {"x":["1","2"]}.
                    when (val old = obj.get(name)) {
                        null -> obj.set<JsonNode>(name, value)
                        is com.fasterxml.jackson.databind.node.ArrayNode -> old.add(value)
                        else -> obj.putArray(name).add(old).add(value)
                    }
                }
                XmlPullParser.TEXT -> text.append(parser.text)
            }
        }
        // Text mixed with child elements is dropped, and an empty element becomes an empty string.
        return if (hasChildren) obj else JsonNodeFactory.instance.textNode(text.toString().trim())
    }
}
