/*
 * Represents one numbered weekly lock schedule: a flag for each weekday, a start and end time, and
 * the passage mode that applies during that window.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Start and end are whole-minute counts read from the annotated JSON keys. Any mix of the seven
 * day flags is allowed, including none.
 */
data class LockScheduleDto(
    @JsonProperty("number")
    val number: Int,
    @JsonProperty("sunday")
    val sunday: Boolean,
    @JsonProperty("monday")
    val monday: Boolean,
    @JsonProperty("tuesday")
    val tuesday: Boolean,
    @JsonProperty("wednesday")
    val wednesday: Boolean,
    @JsonProperty("thursday")
    val thursday: Boolean,
    @JsonProperty("friday")
    val friday: Boolean,
    @JsonProperty("saturday")
    val saturday: Boolean,
    @JsonProperty("startTotalMintues")
    val startTotalMinutes: Int,
    @JsonProperty("endTotalMinutes")
    val endTotalMinutes: Int,
    @JsonProperty("passageMode")
    val passageMode: PassageModes
)
