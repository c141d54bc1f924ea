// Stand-in for the dormakaba ePlex OEM server: the seed file and the in-memory state it starts.
package eplexstandin

import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

import z9.drivers.dormakaba.eplex.api.om.DormakabaEPlexApiJson
import z9.drivers.dormakaba.eplex.api.om.FirmwareDto

/** The seed file (stubs/eplex-seed.json). Absent optional fields take the defaults below. */
data class Seed(
    val clientId: String,
    val clientSecret: String,
    val serverVersion: String = "1.0.0-standin",
    val sites: List<SeedSite> = emptyList(),
    val firmware: List<SeedFirmware> = emptyList(),
) {
    companion object {
        fun read(file: File): Seed = DormakabaEPlexApiJson.mapper.readValue(file, Seed::class.java)
    }
}

data class SeedSite(val id: UUID, val name: String? = null, val gateways: List<SeedGateway> = emptyList())

data class SeedGateway(
    val id: UUID,
    val number: Int,
    val mac: String,
    val name: String? = null,
    val online: Boolean = true,
    val readyToProgram: Boolean = true,
    val joinOn: Boolean = false,
    /** How far the gateway's clock is ahead (negative: behind) of the real time. */
    val clockOffsetSeconds: Long = 0,
    val channel: Int = 15,
    val ipAddress: String? = null,
    val firmwareVersion: String? = null,
    val buildDate: OffsetDateTime = OffsetDateTime.parse("2024-01-15T00:00:00Z"),
    val locks: List<SeedLock> = emptyList(),
    val routers: List<SeedRouter> = emptyList(),
)

data class SeedLock(
    val id: UUID,
    val number: Int,
    val name: String? = null,
    val accepted: Boolean = true,
    /** The router the lock joined through; null: the gateway itself. */
    val routerId: UUID? = null,
    val signalStrength: Int = 4,
    val batteryStatus: Int = 1,
    val voltage: String? = "6.0",
    val lockFunction: Int = 0,
    val thumbTurnPresent: Boolean = false,
    val clockOffsetSeconds: Long = 0,
    val firmwareVersion: String? = null,
    val productString: String? = null,
)

data class SeedRouter(val id: UUID, val node: Int, val signalStrength: Int = 5, val firmwareVersion: String? = null)

data class SeedFirmware(val id: UUID, val type: Int, val version: String)

// ---- the state (mutable; guarded by the stand-in's monitor) ----

class Site(val id: UUID, val name: String?) {
    val gateways = mutableListOf<Gateway>()
}

class Gateway(val seed: SeedGateway, var siteId: UUID, val number: Int, val mac: String?) {
    val id: UUID = seed.id
    var online = seed.online
    var readyToProgram = seed.readyToProgram
    var joinOnUntil: Instant? = if (seed.joinOn) Instant.MAX else null
    var clockOffsetSeconds = seed.clockOffsetSeconds
    var channel = seed.channel
    var bootedAt: Instant = Instant.now()
    val firmwareStore = mutableListOf<FirmwareDto>()
    val locks = seed.locks.map { Lock(it, id) }.toMutableList()
    val routers = seed.routers.map { Router(it, id) }.toMutableList()
    fun joinOn(now: Instant) = joinOnUntil?.let { now.isBefore(it) } ?: false
}

class Lock(val seed: SeedLock, val gatewayId: UUID) {
    val id: UUID = seed.id
    val number = seed.number
    var name = seed.name
    var accepted = seed.accepted
    var clockOffsetSeconds = seed.clockOffsetSeconds
    var emergencyLockdown = false
    var emergencyPassage = false
    var lockout = false
    var remotePassage = false
    var pulses = 0
    var auditsRequested = 0
    var configuredAt: OffsetDateTime? = null
}

class Router(val seed: SeedRouter, val gatewayId: UUID) {
    val id: UUID = seed.id
    var bootedAt: Instant = Instant.now()
}
