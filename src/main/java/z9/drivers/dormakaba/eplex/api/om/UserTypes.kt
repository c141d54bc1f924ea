/*
 * Maps integer JSON codes to a fixed set of user type constants and writes each constant back as
 * its code.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class UserTypes(
    @JsonValue val code: Int,
) {
    V0(0),
    V2(2),
    V4(4),
    V5(5),
    V6(6),
    V7(7);

    companion object {
        /**
         * Jackson uses this when reading; an unlisted code such as 1 or 3 throws rather than
         * returning null.
         */
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): UserTypes = entries.firstOrNull { it.code == value }
            ?: throw IllegalArgumentException("Unknown UserTypes value: $value")
    }
}
