package z9.drivers.dormakaba.eplex.mqtt

import java.net.InetAddress
import java.util.UUID

/**
 * Builds MQTT client IDs that are distinct per controller (gateway).
 *
 * The expected scheme is `<base>-<controllerUnid>`.
 */
object DormakabaEPlexMqttClientIds {

    /** Prefix of every client ID base built by [deriveDefault]. */
    const val DEFAULT_PREFIX = "z9-eplex"

    // Runs of anything other than letters, digits and hyphen.
    private val unsafeChars = Regex("[^A-Za-z0-9-]+")

    /**
     * Returns the configured MQTT client ID base if non-blank, trimmed;
     * otherwise calls [derivedDefault] to build one.
     */
    fun resolveBase(configured: String?, derivedDefault: () -> String): String =
        configured?.takeUnless { it.isBlank() }?.trim() ?: derivedDefault()

    /**
     * Builds the default MQTT client ID base.
     *
     * Uses the node identity (UUID string, else numeric node id) where
     * available, plus the host name. Falls back to a random token if
     * neither is provided. Empty UUID strings are treated as absent.
     */
    fun deriveDefault(
        nodeUuid: String?,
        nodeId: Long?,
        hostName: String?,
        fallbackToken: () -> String = { UUID.randomUUID().toString() },
    ): String {
        val node = sanitize(nodeUuid)
            ?: nodeId?.let { "node$it" }
        val host = sanitize(hostName)

        val parts = when {
            node != null || host != null -> listOfNotNull(DEFAULT_PREFIX, node, host)
            else -> listOf(DEFAULT_PREFIX, sanitize(fallbackToken()) ?: "x")
        }
        return parts.joinToString("-")
    }

    /** Per-controller client ID derived from a base. */
    fun perController(base: String, controllerUnid: Int): String = "$base-$controllerUnid"

    /** Best-effort host name lookup. Null if the lookup fails. */
    fun localHostName(): String? = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()

    private fun sanitize(s: String?): String? =
        s?.replace(unsafeChars, "-")?.trim('-')?.takeIf { it.isNotEmpty() }
}
