// Stand-in for the dormakaba ePlex OEM server: the REST API v1 on 127.0.0.1, state in memory.
package eplexstandin

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import z9.drivers.dormakaba.eplex.api.om.BatteryStatus
import z9.drivers.dormakaba.eplex.api.om.CertificateResponseDto
import z9.drivers.dormakaba.eplex.api.om.ChangeChannelCommandDto
import z9.drivers.dormakaba.eplex.api.om.ChannelStatusDto
import z9.drivers.dormakaba.eplex.api.om.CommandStatusDto
import z9.drivers.dormakaba.eplex.api.om.DeviceTopologyDto
import z9.drivers.dormakaba.eplex.api.om.DeviceType
import z9.drivers.dormakaba.eplex.api.om.DormakabaEPlexApiJson
import z9.drivers.dormakaba.eplex.api.om.EErrorCode
import z9.drivers.dormakaba.eplex.api.om.ETransactionStatus
import z9.drivers.dormakaba.eplex.api.om.EnumValueDto
import z9.drivers.dormakaba.eplex.api.om.FirmwareDto
import z9.drivers.dormakaba.eplex.api.om.FirmwareType
import z9.drivers.dormakaba.eplex.api.om.FirmwareUpdateCommandDto
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.GatewayIdentificationDto
import z9.drivers.dormakaba.eplex.api.om.GatewayStatusDto
import z9.drivers.dormakaba.eplex.api.om.JoinOnCommandDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.LockFunction
import z9.drivers.dormakaba.eplex.api.om.LockIdentificationDto
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.drivers.dormakaba.eplex.api.om.LockStatusDto
import z9.drivers.dormakaba.eplex.api.om.ProblemDetails
import z9.drivers.dormakaba.eplex.api.om.RequestAuditsCommandDto
import z9.drivers.dormakaba.eplex.api.om.RouterDto
import z9.drivers.dormakaba.eplex.api.om.RouterIdentificationDto
import z9.drivers.dormakaba.eplex.api.om.RouterStatusDto
import z9.drivers.dormakaba.eplex.api.om.SignalStrength
import z9.drivers.dormakaba.eplex.api.om.SiteDto

/** Usage: EPlexStandIn <port> <seed.json> <certDir>. One JSON line per request (and per lock configuration) on stdout. */
class EPlexStandIn private constructor(private val seed: Seed, certDir: File, port: Int) {
    private class Fail(val status: Int, msg: String) : Exception(msg)
    private class Req(val method: String, val p: List<String>, val body: ByteArray, val contentType: String?) {
        val text get() = String(body, Charsets.UTF_8)
        fun id(i: Int): UUID = runCatching { UUID.fromString(p[i]) }.getOrElse { throw Fail(404, "no such id: ${p[i]}") }
    }
    /** A body sent as it is, not as JSON. */
    private class Raw(val text: String, val type: String)
    private class Route(val method: String, pattern: String, val handle: (Req) -> Any?) {
        val regex = Regex(pattern.replace("{id}", "([^/]+)").replace("{n}", "(-?\\d+)").replace("{s}", "([^/]+)"), RegexOption.IGNORE_CASE)
    }

    private val json = DormakabaEPlexApiJson.mapper
    private val ca = StandInCa(certDir)
    private val expectedAuth = "Basic " + Base64.getEncoder().encodeToString("${seed.clientId}:${seed.clientSecret}".toByteArray())
    private val sites = seed.sites.map { s -> Site(s.id, s.name).also { site -> s.gateways.forEach { site.gateways += Gateway(it, s.id, it.number, it.mac) } } }.toMutableList()
    private val firmware = seed.firmware.map { FirmwareDto(it.id, FirmwareType.fromValue(it.type), it.version) }.toMutableList()
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
    val port: Int get() = server.address.port

    init {
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        log(mapOf("event" to "started", "port" to this.port, "certDir" to certDir.absolutePath))
    }

    fun stop() { server.stop(0); executor.shutdownNow() }

    // ---------- lookups ----------
    private val gateways get() = sites.flatMap { it.gateways }
    private fun site(id: UUID) = sites.find { it.id == id } ?: throw Fail(404, "no site $id")
    private fun gateway(id: UUID) = gateways.find { it.id == id } ?: throw Fail(404, "no gateway $id")
    private fun lock(id: UUID) = gateways.flatMap { it.locks }.find { it.id == id } ?: throw Fail(404, "no lock $id")
    private fun lock(gatewayId: UUID, number: Int) = gateway(gatewayId).locks.find { it.number == number } ?: throw Fail(404, "no lock $number on gateway $gatewayId")
    private fun router(id: UUID) = gateways.flatMap { it.routers }.find { it.id == id } ?: throw Fail(404, "no router $id")
    private fun online(g: Gateway) = g.also { if (!it.online) throw Fail(503, "gateway ${it.id} is offline") }
    private fun gatewayOf(l: Lock) = online(gateway(l.gatewayId))

    // ---------- DTOs from state ----------
    private fun dto(g: Gateway) = GatewayDto(g.id, g.siteId, g.number, g.mac, g.online, g.readyToProgram, g.joinOn(Instant.now()))
    private fun dto(l: Lock) = LockDto(l.id, l.gatewayId, l.number, l.accepted)
    private fun dto(r: Router) = RouterDto(r.id, r.gatewayId)
    private fun clock(offsetSeconds: Long) = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(offsetSeconds)
    private fun upTime(since: Instant) = Duration.between(since, Instant.now()).seconds.toInt()
    private fun <T> body(r: Req, type: Class<T>): T =
        runCatching { json.readValue(r.body, type) }.getOrElse { throw Fail(400, "bad ${type.simpleName}: ${it.message}") }
    private fun commandId(r: Req): Int =
        runCatching { json.readTree(r.body).get("commandID").asInt() }.getOrElse { throw Fail(400, "commandID missing") }
    private fun ok(r: Req) = CommandStatusDto(commandId(r), ETransactionStatus.V0, EErrorCode.V0)

    private fun lockStatus(l: Lock) = LockStatusDto(
        l.id, individualLockdown = false, individualPassage = false, emergencyLockdown = l.emergencyLockdown,
        emergencyPassage = l.emergencyPassage, lockoutState = l.lockout, clockResetDetected = false,
        thumbTurnPresent = l.seed.thumbTurnPresent, remoteUnlockEnabled = true, unlockedPassageModeDeadboltUnlock = false,
        unlockedPassageModeLockOpen = false, unlockedPassageModeAccessSchedule = false, unlockedManualPassageMode = false,
        unlockedRemotePassageMode = l.remotePassage, unlockedPassageModeAccessFManager = false, voltage = l.seed.voltage,
        batteryStatus = BatteryStatus.fromValue(l.seed.batteryStatus), lockFunction = LockFunction.fromValue(l.seed.lockFunction),
        currentTime = clock(l.clockOffsetSeconds))

    private fun lockIdentification(r: Req, l: Lock) = LockIdentificationDto(commandId(r), l.id, DeviceType.V2, l.seed.firmwareVersion,
        null, null, l.number, null, null, l.configuredAt ?: gateway(l.gatewayId).seed.buildDate, l.seed.productString)

    /** The lock commands and what each sets; Configure keeps the settings and logs them. */
    private fun lockCommand(cmd: String, r: Req, l: Lock): Any? {
        gatewayOf(l)
        when (cmd.lowercase()) {
            "lockdown" -> { l.emergencyLockdown = true; l.emergencyPassage = false }
            "emergencypassage" -> { l.emergencyPassage = true; l.emergencyLockdown = false }
            "cancellockdown" -> { l.emergencyLockdown = false; l.emergencyPassage = false; l.lockout = false; l.remotePassage = false }
            "unlock" -> { l.remotePassage = true; l.lockout = false }
            "lock" -> { l.lockout = true; l.remotePassage = false }
            "pulse" -> l.pulses++
            "audits" -> l.auditsRequested += body(r, RequestAuditsCommandDto::class.java).numberOfAudits
            "status" -> return lockStatus(l)
            "identification" -> return lockIdentification(r, l)
            "setdatetime" -> l.clockOffsetSeconds = 0
            "configure" -> {
                val settings = body(r, LockSettingsDto::class.java)
                l.configuredAt = OffsetDateTime.now(ZoneOffset.UTC)
                settings.doorName?.let { l.name = it }
                log(mapOf("event" to "lockConfiguration", "lockId" to l.id, "gatewayId" to l.gatewayId, "number" to l.number,
                    "configuration" to json.readTree(r.body)))
            }
            else -> throw Fail(404, "no lock command $cmd")
        }
        return ok(r)
    }

    private fun gatewayCommand(cmd: String, r: Req, g: Gateway): Any? {
        online(g)
        val now = Instant.now()
        when (cmd.lowercase()) {
            "joinon" -> body(r, JoinOnCommandDto::class.java).duration.let { g.joinOnUntil = if (it > 0) now.plusSeconds(it.toLong()) else Instant.MAX }
            "joinoff" -> g.joinOnUntil = null
            "changechannel" -> body(r, ChangeChannelCommandDto::class.java).channel.let {
                if (it !in 11..26) throw Fail(400, "ZigBee channel $it not in 11..26"); g.channel = it }
            "reboot" -> { g.bootedAt = now; g.joinOnUntil = null }
            "reboot/routers" -> g.routers.forEach { it.bootedAt = now }
            "resettofactory" -> { g.channel = g.seed.channel; g.joinOnUntil = null; g.firmwareStore.clear(); g.bootedAt = now }
            "destroynetwork" -> { g.locks.clear(); g.routers.clear() }
            "setdatetime" -> g.clockOffsetSeconds = 0
            "clearfirmwarestore" -> g.firmwareStore.clear()
            "firmwarestorestatus" -> return g.firmwareStore.toList()
            "updatefirmware" -> {
                val type = body(r, FirmwareUpdateCommandDto::class.java).type
                val fw = firmware.lastOrNull { it.type == type } ?: throw Fail(404, "no firmware of type ${type.code}")
                g.firmwareStore.removeIf { it.type == type }; g.firmwareStore += fw
            }
            "identification" -> return GatewayIdentificationDto(commandId(r), g.id, DeviceType.V0, g.seed.firmwareVersion, null, null, 0,
                g.seed.ipAddress, "255.255.255.0", null, "127.0.0.1", "eplex-standin", g.mac, g.seed.buildDate)
            "status" -> return GatewayStatusDto(commandId(r), g.id, DeviceType.V0, upTime(g.bootedAt), g.readyToProgram, g.joinOn(now),
                g.routers.size, g.locks.size, g.channel, clock(g.clockOffsetSeconds))
            "topology" -> return g.routers.map { DeviceTopologyDto(it.id, DeviceType.V1, it.seed.node, g.id, 0,
                    SignalStrength.fromValue(it.seed.signalStrength), decibels(it.seed.signalStrength)) } +
                g.locks.map { l ->
                    val parent = g.routers.find { it.id == l.seed.routerId }
                    DeviceTopologyDto(l.id, DeviceType.V2, l.number, parent?.id ?: g.id, parent?.seed?.node ?: 0,
                        SignalStrength.fromValue(l.seed.signalStrength), decibels(l.seed.signalStrength))
                }
            "channelscan" -> return (11..26).map { ChannelStatusDto(it, if (it == g.channel) "-45" else "-${70 + (it * 31 + g.number * 7) % 25}") }
            else -> throw Fail(404, "no gateway command $cmd")
        }
        return ok(r)
    }

    private fun decibels(signal: Int) = "-${40 + (5 - signal) * 12}"

    private fun uploadFirmware(r: Req): FirmwareDto {
        val boundary = r.contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: throw Fail(400, "multipart/form-data expected")
        val parts = String(r.body, ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }
        val (head, data) = parts.map { it.removePrefix("\r\n").split("\r\n\r\n", limit = 2) }.firstOrNull { it.size == 2 && "filename=" in it[0] }
            ?: throw Fail(400, "no file part")
        val fileName = Regex("filename=\"?([^\"\r\n;]+)").find(head)!!.groupValues[1]
        val type = Regex("\\d+").findAll(fileName).mapNotNull { m -> FirmwareType.entries.find { it.code.toString() == m.value } }.firstOrNull()
            ?: throw Fail(400, "file name must carry a firmware type (${FirmwareType.entries.map { it.code }}) and a version, e.g. 32769_2.4.1.bin")
        val version = Regex("(?<![\\d.])(\\d+(?:\\.\\d+)+)").findAll(fileName).map { it.value.trimEnd('.') }.firstOrNull()
            ?: throw Fail(400, "no version in file name $fileName")
        val fw = FirmwareDto(UUID.randomUUID(), type, version)
        firmware += fw
        log(mapOf("event" to "firmwareStored", "id" to fw.id, "type" to type.code, "version" to version, "fileName" to fileName,
            "bytes" to data.removeSuffix("\r\n").length))
        return fw
    }

    private fun enumValues(name: String): List<EnumValueDto> = when (name.lowercase()) {
        "audittypes" -> AUDIT_TYPES.map { (v, n) -> EnumValueDto(n, v) }
        "batterystatus" -> listOf("Unknown", "Good", "Low", "Critical").mapIndexed { i, n -> EnumValueDto(n, BatteryStatus.fromValue(i).code) }
        "commandstatus" -> ETransactionStatus.entries.map { EnumValueDto(mapOf(0 to "Success", 1 to "Pending", 2 to "Failed")[it.code] ?: "Unknown", it.code) }
        "errorcode" -> EErrorCode.entries.map { EnumValueDto(if (it.code == 0) "None" else "Error${it.code}", it.code) }
        "daysofweek" -> DayOfWeek.entries.map { EnumValueDto(it.name.lowercase().replaceFirstChar(Char::uppercase), it.value % 7) }.sortedBy { it.value }
        "devicetypes" -> DeviceType.entries.map { EnumValueDto(listOf("Gateway", "Router", "Lock")[it.code], it.code) }
        "firmwaretypes" -> FirmwareType.entries.map { EnumValueDto("0x%04X".format(it.code), it.code) }
        "lockfunctions" -> LockFunction.entries.map { EnumValueDto(listOf("EntryLock", "ResidenceLock", "PrivacyLock")[it.code], it.code) }
        "passagemodes" -> listOf("None", "Passage", "Lockout", "FirstUserPassage").mapIndexed { i, n -> EnumValueDto(n, i) }
        "signalstrengths" -> SignalStrength.entries.map { EnumValueDto(listOf("VeryWeak", "Weak", "Fair", "Good", "Excellent")[it.code - 1], it.code) }
        "usertypes" -> listOf(0 to "Access", 2 to "Manager", 4 to "Service", 5 to "Guest", 6 to "Emergency", 7 to "Pin").map { EnumValueDto(it.second, it.first) }
        "timezones" -> ZoneId.getAvailableZoneIds().sorted().mapIndexed { i, z -> EnumValueDto(z, i) }
        "accessschedules" -> (1..ACCESS_SCHEDULES).map { EnumValueDto("Schedule $it", it) }
        else -> throw Fail(404, "no enum $name")
    }

    private fun certificate(r: Req): CertificateResponseDto {
        val pem = r.text.trim().let { if (it.startsWith("\"")) json.readValue(it, String::class.java) else it }
        val cert = runCatching { ca.sign(pem) }.getOrElse { throw Fail(400, "cannot sign: ${it.message}") }
        log(mapOf("event" to "certificateSigned", "subject" to cert.subjectX500Principal.name, "serial" to cert.serialNumber.toString(16)))
        return CertificateResponseDto(StandInCa.pem(cert), listOf(ca.caPem))
    }

    // ---------- the route table (paths after /api/v1/) ----------
    private val routes: List<Route> = listOf(
        Route("GET", "Sites") { sites.map { SiteDto(it.id) } },
        Route("POST", "Sites") { Site(UUID.randomUUID(), null).also { sites += it }.let { SiteDto(it.id) } },
        Route("GET", "Sites/{id}") { SiteDto(site(it.id(0)).id) },
        Route("DELETE", "Sites/{id}") { sites.remove(site(it.id(0))); null },
        Route("GET", "Sites/{id}/Gateways") { site(it.id(0)).gateways.map(::dto) },

        Route("POST", "Gateways") { r ->
            val d = body(r, GatewayDto::class.java)
            val s = site(d.siteId)
            if (gateways.any { it.id == d.id }) throw Fail(409, "gateway ${d.id} exists")
            val number = if (d.number > 0) d.number else (gateways.maxOfOrNull { it.number } ?: 0) + 1
            val g = Gateway(SeedGateway(d.id, number, d.mac ?: "", online = d.online, readyToProgram = d.readyToProgram, joinOn = d.joinOn), s.id, number, d.mac)
            s.gateways += g
            dto(g)
        },
        Route("GET", "Gateways/{id}") { dto(gateway(it.id(0))) },
        Route("DELETE", "Gateways/{id}") { r -> gateway(r.id(0)).let { g -> site(g.siteId).gateways.remove(g) }; null },
        Route("GET", "Gateways/MAC/{s}") { r ->
            val mac = r.p[0].filter { it.isLetterOrDigit() }
            dto(gateways.find { it.mac?.filter(Char::isLetterOrDigit).equals(mac, ignoreCase = true) } ?: throw Fail(404, "no gateway with MAC ${r.p[0]}"))
        },
        Route("GET", "Gateways/{id}/Locks") { r -> gateway(r.id(0)).locks.map(::dto) },
        Route("GET", "Gateways/{id}/AcceptancePending") { r -> gateway(r.id(0)).locks.filter { !it.accepted }.map(::dto) },
        Route("GET", "Gateways/{id}/Routers") { r -> gateway(r.id(0)).routers.map(::dto) },
        Route("POST", "Gateways/{id}/Lock/{n}/(\\w+)") { r -> lockCommand(r.p[2], r, lock(r.id(0), r.p[1].toInt())) },
        Route("POST", "Gateways/{id}/(\\w+(?:/Routers)?)") { r -> gatewayCommand(r.p[1], r, gateway(r.id(0))) },

        Route("GET", "Locks/{id}") { r -> dto(lock(r.id(0))) },
        Route("DELETE", "Locks/{id}") { r -> lock(r.id(0)).let { l -> gateway(l.gatewayId).locks.remove(l) }; null },
        Route("PUT", "Locks/{id}/Accept") { r -> lock(r.id(0)).accepted = true; null },
        Route("POST", "Locks/{id}/(\\w+)") { r -> lockCommand(r.p[1], r, lock(r.id(0))) },

        Route("GET", "Routers/{id}") { r -> dto(router(r.id(0))) },
        Route("DELETE", "Routers/{id}") { r -> router(r.id(0)).let { x -> gateway(x.gatewayId).routers.remove(x) }; null },
        Route("POST", "Routers/{id}/Identification") { r -> router(r.id(0)).let { x -> online(gateway(x.gatewayId))
            RouterIdentificationDto(commandId(r), x.id, DeviceType.V1, x.seed.firmwareVersion, null, null, x.seed.node) } },
        Route("POST", "Routers/{id}/Status") { r -> router(r.id(0)).let { x -> online(gateway(x.gatewayId))
            RouterStatusDto(commandId(r), x.id, DeviceType.V1, upTime(x.bootedAt)) } },

        Route("GET", "Firmware") { firmware.toList() },
        Route("POST", "Firmware") { r -> uploadFirmware(r) },
        Route("DELETE", "Firmware/Type/{n}") { r ->
            if (!firmware.removeIf { it.type.code == r.p[0].toInt() }) throw Fail(404, "no firmware of type ${r.p[0]}"); null },
        Route("DELETE", "Firmware/{id}") { r -> if (!firmware.removeIf { it.id == r.id(0) }) throw Fail(404, "no firmware ${r.p[0]}"); null },

        Route("GET", "Enums/(\\w+)") { r -> enumValues(r.p[0]) },
        Route("GET", "Availability") { mapOf("available" to true, "gateways" to gateways.size, "gatewaysOnline" to gateways.count { it.online }) },
        Route("GET", "Version") { Raw(seed.serverVersion, "text/plain") },
        Route("GET", "Connections") { gateways.map { mapOf("gatewayId" to it.id, "mac" to it.mac, "online" to it.online) } },
        Route("GET", "Certificates/ca") { Raw(ca.caPem, "application/x-pem-file") },
        Route("POST", "Certificates") { r -> certificate(r) },
    )

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.path.trimEnd('/')
        var status: Int
        var out: Any?
        try {
            if (ex.requestHeaders.getFirst("Authorization") != expectedAuth) throw Fail(401, "bad client id or secret")
            val rest = Regex("(?i)^/api/v1/(.*)$").find(path)?.groupValues?.get(1) ?: throw Fail(404, "no such path")
            val (route, m) = routes.filter { it.method == ex.requestMethod }.firstNotNullOfOrNull { rt -> rt.regex.matchEntire(rest)?.let { rt to it } }
                ?: throw Fail(404, "no such path")
            out = synchronized(this) { route.handle(Req(ex.requestMethod, m.groupValues.drop(1), body, ex.requestHeaders.getFirst("Content-Type"))) }
            status = 200
        } catch (e: Fail) {
            status = e.status
            out = ProblemDetails(title = e.message, status = e.status, instance = path)
        } catch (e: Exception) {
            status = 500
            out = ProblemDetails(title = e.toString(), status = 500, instance = path)
        }
        val bytes = when (out) { null -> ByteArray(0); is Raw -> out.text.toByteArray(); else -> json.writeValueAsBytes(out) }
        log(mapOf("method" to ex.requestMethod, "path" to path, "status" to status,
            "request" to (if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("multipart") == true) "(multipart ${body.size} bytes)" else body.toString(Charsets.UTF_8).take(2000)),
            "response" to if (status != 200) out else null))
        if (status == 401) ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"ePlex\"")
        ex.responseHeaders.add("Content-Type", if (out is Raw) out.type else if (status == 200) "application/json" else "application/problem+json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun log(fields: Map<String, Any?>) {
        val line = json.writeValueAsString(mapOf("ts" to Instant.now().toString()) + fields.filterValues { it != null })
        synchronized(System.out) { println(line) }
    }

    companion object {
        private const val ACCESS_SCHEDULES = 16

        /** ePlex audit type values and names (the values the driver's AUDIT_ constants number). */
        val AUDIT_TYPES: List<Pair<Int, String>> = """
            0 BatteryConnected|1 KeyOverrideDetected|2 HardReset|3 FailedAttemptPenalty|4 DeadboltProjected|5 DeadboltRemoved|
            6 LowVoltageShutdown|7 StartLowBatteryWarning|8 ClockPowerFailure|9 CredentialDeviceError|10 AutomaticPassageModeStart|
            11 AutomaticPassageModeEnd|12 UnlockEnabled|13 UnlockDisabled|14 PrivacyEnabled|15 PrivacyDisabled|16 RemoteUnlock|
            17 ClockDeviceError|18 InvalidPin|19 InvalidCredential|20 DstStart|21 DstEnd|22 HolidayStart|23 HolidayEnd|24 TimedUnlock|
            25 OpenPinOnly|26 OpenCredentialOnly|27 OpenPinAndCredential|28 LockedByUser|29 AccessOutOfSchedule|
            30 StartManualProgramming|31 EndManualProgramming|32 StartCommunications|33 EndCommunications|34 AuditsDownloaded|
            35 SetDate|36 SetTime|37 EnableAccessUser|38 DisableAccessUser|39 EnableMunitUser|40 DisableMunitUser|
            41 EnableServiceUser|42 DisableServiceUser|43 EnableGuest|44 DisableGuest|45 EnableAllUsers|46 DisableAllUsers|
            47 DeleteAllUsers|48 ManuallyEnablePassage|49 DisablePassageMode|50 EnableLockoutMode|51 DisableLockoutMode|
            52 SetUnlockTime|53 SetTamperLimit|54 SetTamperPenalty|55 ResetDefaults|56 ManualDiagnostic|58 SetPassageModeDuration|
            59 MasterPinChanged|60 EnableManager|61 DisableManager|62 ThumbturnPresent|63 ThumbturnNotPresent|
            64 LockFunctionEntryLock|65 LockFunctionFrontDoorLock|66 LockFunctionResidence|67 LockFunctionPrivacy|68 BootloaderEntry|
            69 PrivilegedUserPassageMode|70 LatchHoldbackWithKeyOverride|71 LatchHoldbackEndWithKeyOverride|
            72 SwingboltMovementWithKeyOverride|73 LatchHoldbackEngagedDisengagedTimeout|74 LatchHoldbackEngaged|
            75 LatchHoldbackDisengaged|76 SwingboltEngagedRetractTimeout|77 SwingboltEngagedRetract|78 LatchHoldbackEnabled|
            79 LatchHoldbackDisabled|80 LockFunctionLatchHoldback|81 LockFunctionSwingbolt|82 ZacEntered|83 ZacAccepted|84 ZacRejected|
            86 WirelessLockdown|87 WirelessLockdownPassage|88 WirelessCancelLockdown|89 WirelessIndividualPassage|
            90 WirelessIndividualLockdown|91 WirelessCancelIndividual|92 RfBoardDetected|93 RfBoardNotDetected|94 ConnectedToNetwork|
            95 Programming|96 Reprogramming|97 WirelessDiagnostics|98 WirelessRemoteUnlock|99 ClockUpdated|100 Status|101 Audit|
            102 RemoteCommandFailed|103 KeypadLockdownCancel|104 KeypadLockdown|105 KeypadLockdownPassage|106 WirelessProgrammingDone|
            107 WirelessProgrammingFailed|108 AuditUserHasNoCredential|109 LockdownNotSupported|111 FileOpenFail|112 FileCloseFail|
            113 FileHeaderWriteFail|114 FileRecordWriteFail|115 FileAddUserFail|116 FileDeleteUserFail|117 UnknownCommand|
            118 InvalidLrc|120 OpenedFromInside|121 PassageEnabledByThumbturn|122 PassageDisabledByThumbturn|
            123 EnableResidentLockoutMode|124 DisableResidentLockoutMode|125 DoorAjar|126 DoorForced|127 DoorSecure|
            171 TempCredentialCancelled|172 TempCredentialCancelFail|173 AuditNumberUpdated|175 AccessBlockedByLockdown
        """.split('|').map { it.trim().split(' ').let { (v, n) -> v.toInt() to n } }

        fun start(port: Int, seed: Seed, certDir: File): EPlexStandIn = EPlexStandIn(seed, certDir, port)
        fun start(port: Int, seedFile: File, certDir: File): EPlexStandIn = start(port, Seed.read(seedFile), certDir)

        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 3) { "usage: EPlexStandIn <port> <seed.json> <certDir>" }
            start(args[0].toInt(), File(args[1]), File(args[2]))
        }
    }
}
