/*
 * Maps signal strength levels 1 to 5 to their integer codes for Jackson JSON, writing each entry
 * as its code and turning a code back into its entry.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

/**
 * Enum containing the different Signal Strength values
 */

@Suppress("unused")
enum class SignalStrength(@JsonValue val code: Int) {
    V1(1),
    V2(2),
    V3(3),
    V4(4),
    V5(5);

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: Int): SignalStrength {
            // Compares the value with each entry's code, so 3 gives V3, while 0 or 6 throws
            // IllegalArgumentException.
            return entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown SignalStrength value: $value")
        }
    }
}
