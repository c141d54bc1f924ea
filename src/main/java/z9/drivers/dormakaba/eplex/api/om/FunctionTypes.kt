/*
 * Binds the JSON integer function type to one of three enum constants, written back as its code.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class FunctionTypes(@JsonValue val code: Int) {
    V0(0),
    V1(1),
    V2(2),
    ;

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): FunctionTypes =
            entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown FunctionTypes value: $value")
    }
}
