/*
 * Lists three lock function modes, each tied to an integer code used in JSON.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/* Lock function mode, serialized as its numeric code */
enum class LockFunction(@field:JsonValue val code: Int) {
    V0(0),

    V1(1),

    V2(2);

    companion object {
        /**
         * Reading JSON picks the entry whose code matches, so 2 yields V2 and 7 throws
         * IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: Int): LockFunction =
            LockFunction.entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown LockFunction value: $value")
    }
}
