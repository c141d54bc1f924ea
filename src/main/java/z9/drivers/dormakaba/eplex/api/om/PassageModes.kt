/*
 * Converts integer passage-mode codes to and from these constants for Jackson, writing each
 * constant as its code and reading codes back through a lookup.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

/**
 * Passage mode definitions, serialized as their integer code.
 */
enum class PassageModes(
    @field:JsonValue val code: Int
)  {
    V0(0), V1(1), V2(2), V3(3);

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): PassageModes {
            // A linear scan over the constants, so 2 gives V2, while 7 matches nothing and throws
            // IllegalArgumentException.
            return entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown PassageModes value: $value")
        }
    }
}
