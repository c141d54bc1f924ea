/*
 * Maps each integer error code in JSON to an enum constant and back, using the code field in both
 * directions.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class EErrorCode(@JsonValue val code: Int) {
    V0(0),
    V1(1),
    V2(2),
    V3(3),
    V4(4),
    V5(5),
    V6(6),
    V7(7),
    V99(99),
    ;

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): EErrorCode =
            entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown EErrorCode value: $value")
    }
}
