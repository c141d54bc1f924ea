/*
 * Binds the JSON integer transaction status to an enum constant, writing code and reading through
 * fromValue.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class ETransactionStatus(@JsonValue val code: Int) {
    V0(0),
    V1(1),
    V2(2),
    V99(99),
    ;

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: Int): ETransactionStatus =
            entries.firstOrNull { it.code == value }
                ?: throw IllegalArgumentException("Unknown ETransactionStatus value: $value")
    }
}
