/*
 * Defines the element kinds a registration step can show, read from JSON by Jackson: the "type"
 * property picks the subclass by its simple class name as registered in JsonSubTypes, and the
 * other properties fill that subclass. Every kind carries an id; the input kinds add a required
 * flag, and InputEmail and InputVehicleVin can also check a typed value.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One element of a registration step as the interface description gives it. "type" names the
 * class, "id" names the value in the sent data.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(Label::class), JsonSubTypes.Type(LabelHtml::class), JsonSubTypes.Type(Input::class),
    JsonSubTypes.Type(InputEmail::class), JsonSubTypes.Type(InputNumber::class),
    JsonSubTypes.Type(InputPhoneNumber::class), JsonSubTypes.Type(InputVehicleNum::class),
    JsonSubTypes.Type(InputVehicleVin::class), JsonSubTypes.Type(InputPassport::class),
    JsonSubTypes.Type(Select::class), JsonSubTypes.Type(LoadImage::class), JsonSubTypes.Type(Check::class),
    JsonSubTypes.Type(CheckAgree::class)
)
/**
 * Sealed, so a when over the kinds can be exhaustive; a new subclass must also be listed in
 * JsonSubTypes, or Jackson cannot resolve its type name.
 */
sealed class ViewSpec {
    abstract val id: String
}

data class Label(override val id: String, val text: String) : ViewSpec()

data class LabelHtml(override val id: String, val html: String) : ViewSpec()

data class Input(override val id: String, val title: String, val required: Boolean = false) : ViewSpec()

data class InputNumber(override val id: String, val title: String, val required: Boolean = false) : ViewSpec()

data class InputPhoneNumber(override val id: String, val title: String, val required: Boolean = false) : ViewSpec()

data class InputVehicleNum(override val id: String, val title: String, val required: Boolean = false) : ViewSpec()

data class InputPassport(override val id: String, val title: String, val required: Boolean = false) : ViewSpec()

/**
 * items are the choices offered, in the order given.
 */
data class Select(override val id: String, val title: String, val items: List<String>, val required: Boolean = false) : ViewSpec()

data class LoadImage(override val id: String, val title: String, val required: Boolean = false) : ViewSpec()

data class Check(override val id: String, val text: String) : ViewSpec()

data class CheckAgree(override val id: String, val text: String) : ViewSpec()

data class InputEmail(override val id: String, val required: Boolean = false) : ViewSpec() {
    fun valid(value: String): Boolean = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value)
}

/**
 * The pattern takes uppercase only, so any lowercase letter fails, and the whole value must be
 * exactly 17 characters.
 */
data class InputVehicleVin(override val id: String, val required: Boolean = false) : ViewSpec() {
    /** 17 letters and digits, without I, O and Q. */
    fun valid(value: String): Boolean = Regex("[A-HJ-NPR-Z0-9]{17}").matches(value)
}
