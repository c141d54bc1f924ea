/*
 * Keeps insertion-ordered mutable maps: audit type names by integer value, and last gateway time
 * sync per UUID.
 */
package z9.drivers.dormakaba.eplex

import java.time.Instant
import java.util.UUID

class DormakabaEPlexControllerExt {

    val auditTypeByValue: MutableMap<Int, String> = linkedMapOf()

    val lastGatewayTimeSyncAt: MutableMap<UUID, Instant> = linkedMapOf()
}
