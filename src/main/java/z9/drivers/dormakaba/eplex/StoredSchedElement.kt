/*
 * Holds one stored schedule entry: a start-to-stop time window on a set of days.
 */
package z9.drivers.dormakaba.eplex

import java.sql.Time
import z9.om.sched.SchedDay

/**
 * As a data class, two entries are equal when their times and days match.
 */
data class StoredSchedElement(
  val start: Time,
  val stop: Time,
  val days: Set<SchedDay>,
)
