/*
 * Pairs each device type constant with an integer code that serves as its JSON form.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class DeviceType(@field:JsonValue val code: Int) {
    V0(0),
    V1(1),
    V2(2);

    companion object {
        /**
         * Jackson calls this when reading; any code outside 0–2, such as 3, throws
         * IllegalArgumentException.
         */
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): DeviceType {
            // Find the enum constant that matches the provided code
            return entries.find { it.code == value }
                ?: throw IllegalArgumentException("Unknown DeviceType value: $value")
        }
    }
}
