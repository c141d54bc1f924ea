/*
 * Tests how an MQTT client id is built: a configured base or a derived default, then a suffix for
 * each controller. Where a branch must not run, the tests pass lambdas that fail with error().
 */
package z9.drivers.dormakaba.eplex.mqtt

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClientIds.deriveDefault
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClientIds.perController
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClientIds.resolveBase

class DormakabaEPlexMqttClientIdsTest {

    @Test
    fun `configured base is trimmed, blank falls back to the derived default`() {
        // The lambda throws, so this proves a non-blank base skips derivation.
        assertEquals("base-1", resolveBase("  base-1 ") { error("must not derive") })
        assertEquals("derived", resolveBase(" \t") { "derived" })
        assertEquals("derived", resolveBase(null) { "derived" })
    }

    @Test
    fun `derived default uses sanitized node identity and host, else a fallback token`() {
        // "ab:cd" and "my host." become ab-cd and my-host: the colon and space turn into dashes
        // and the trailing dot is dropped.
        assertEquals("z9-eplex-ab-cd-my-host", deriveDefault("ab:cd", 7, "my host.") { error("no fallback") })
        // "::" sanitizes to nothing, so node id 7 is used as node7, and a null host adds no part.
        assertEquals("z9-eplex-node7", deriveDefault("::", 7, null) { error("no fallback") })
        // With no identity and a blank host, the fallback "tok 1" is sanitized to tok-1.
        assertEquals("z9-eplex-tok-1", deriveDefault(null, null, " ") { "tok 1" })
    }

    @Test
    fun `per-controller id appends the controller unid`() {
        assertEquals("z9-eplex-h-42", perController("z9-eplex-h", 42))
    }
}
