/*
 * Exposes the dormakaba ePlex v1 REST API as blocking Kotlin calls, each mapped to one endpoint
 * path. Most public methods build a relative path and pass it to requestJson with an optional body
 * and a parser lambda. requestJson joins the path to baseUrl, adds the precomputed Basic
 * Authorization header and a JSON content type, and sends the request on the shared Ktor client
 * inside runBlocking. It then parses the response text. requestNoContent reuses that route with a
 * parser that discards the body, and uploadFirmware alone sends its own multipart request.
 * Transport errors become DormakabaEPlexApiInvocationException, and statuses outside the accepted
 * set become HttpStatusCodeException carrying the response body.
 */
package z9.drivers.dormakaba.eplex.api

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.Logger

import z9.drivers.dormakaba.eplex.api.om.CertificateResponseDto
import z9.drivers.dormakaba.eplex.api.om.ChangeChannelCommandDto
import z9.drivers.dormakaba.eplex.api.om.ChannelStatusDto
import z9.drivers.dormakaba.eplex.api.om.CommandBaseDto
import z9.drivers.dormakaba.eplex.api.om.CommandStatusDto
import z9.drivers.dormakaba.eplex.api.om.DeviceTopologyDto
import z9.drivers.dormakaba.eplex.api.om.DormakabaEPlexApiJson
import z9.drivers.dormakaba.eplex.api.om.EnumValueDto
import z9.drivers.dormakaba.eplex.api.om.FirmwareDto
import z9.drivers.dormakaba.eplex.api.om.FirmwareType
import z9.drivers.dormakaba.eplex.api.om.FirmwareUpdateCommandDto
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.GatewayIdentificationDto
import z9.drivers.dormakaba.eplex.api.om.GatewayStatusDto
import z9.drivers.dormakaba.eplex.api.om.JoinOnCommandDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.LockIdentificationDto
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.drivers.dormakaba.eplex.api.om.LockStatusDto
import z9.drivers.dormakaba.eplex.api.om.RequestAuditsCommandDto
import z9.drivers.dormakaba.eplex.api.om.RouterDto
import z9.drivers.dormakaba.eplex.api.om.RouterIdentificationDto
import z9.drivers.dormakaba.eplex.api.om.RouterStatusDto
import z9.drivers.dormakaba.eplex.api.om.SiteDto
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException

/**
 * File-level logger shared by every instance. The per-instance logPrefix is prepended to each
 * message so that output from several clients can be told apart.
 */
internal val logger: Logger =
        UnobfuscatedLoggerFactory.getLogger(
                DormakabaEPlexApi::class.java, "z9.drivers.dormakaba.eplex.api", "DormakabaEPlexApi")

/**
 * Synchronous client for the dormakaba ePlex REST API (v1).
 */
class DormakabaEPlexApi(
    internal val client: HttpClient,
    /**
     * Base URL without the `api` path segment; a trailing slash is ignored.
     */
    private val baseUrl: String,
    private val clientId: String,
    private val clientSecret: String,
    internal val logPrefix: String = "",
) {
    // Single JSON codec used both to encode request bodies and to decode every response in this
    // class.
    internal val apiJson = DormakabaEPlexApiJson
    // Computed once at construction and sent unchanged on every request, so changing credentials
    // means building a new instance.
    internal val authHeader = buildBasicAuthHeader(clientId, clientSecret)

    // Joins the base URL and path with exactly one slash between them. For example, base `x/` and
    // path `/api/v1/Sites` give `x/api/v1/Sites`. All paths in this class are passed without a
    // leading slash and include the `api/v1` prefix themselves.
    internal fun buildUrl(path: String): String {
        // trimEnd removes every trailing slash, not just one, so `x//` also becomes `x`.
        val trimmedBase = baseUrl.trimEnd('/')
        val trimmedPath = path.trimStart('/')
        return "$trimmedBase/$trimmedPath"
    }

    // Standard HTTP Basic credentials: id and secret are joined by a colon, UTF-8 encoded and
    // Base64 encoded. For example, id `a` and secret `b` give `Basic YTpi`. A colon inside the id
    // would be indistinguishable from the separator.
    private fun buildBasicAuthHeader(id: String, secret: String): String {
        val credential = "$id:$secret"
        val encoded = Base64.getEncoder().encodeToString(credential.toByteArray(Charsets.UTF_8))
        return "Basic $encoded"
    }

    // Accepts either a raw string body or a JSON-encoded string.
    private fun parseRawOrJsonString(body: String): String {
        val trimmed = body.trim()
        // Only a trimmed body that both starts and ends with a double quote is treated as a JSON
        // string literal and decoded, which removes the quotes and escapes. For example, `"ABC\n"`
        // comes back as ABC followed by a newline.
        return if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            apiJson.fromJson<String>(trimmed)
        } else {
            // Any other body is returned as received, including its surrounding whitespace,
            // because the trimmed copy is used only for the test.
            body
        }
    }

    // Shared request path for every endpoint except the multipart upload. runBlocking makes each
    // call block the calling thread until the response is read. Exceptions thrown by the parser
    // are not wrapped and reach the caller as they are.
    private fun <T> requestJson(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        expected: Set<Int> = setOf(200),
        parser: (String) -> T
    ): T = runBlocking {
        // The body is encoded before the request is built, so an object the codec cannot encode
        // fails here, outside the try block, and is not wrapped.
        val url = buildUrl(path)
        val jsonBody = body?.let { apiJson.toJsonStr(it) }
        // Only failures while sending or receiving are caught here. They are logged at info level
        // and rethrown as DormakabaEPlexApiInvocationException with the original exception as its
        // argument.
        val response = try {
            client.request(url) {
                this.method = method
                header(HttpHeaders.Authorization, authHeader)
                // The JSON content type is set even when no body follows, as for GETs, DELETEs and
                // createSite.
                contentType(ContentType.Application.Json)
                if (jsonBody != null) {
                    setBody(jsonBody)
                }
            }
        } catch (e: Exception) {
            logger.info("${logPrefix}Unable to invoke ${method.value} $url: $e")
            throw DormakabaEPlexApiInvocationException(e)
        }
        // Every caller in this class keeps the default accepted set of just 200. Any other status,
        // including other 2xx codes such as 204, is therefore treated as an error.
        if (response.status.value !in expected) {
            val errorBody = response.bodyAsText()
            logger.info("${logPrefix}Unexpected status for ${method.value} $url: ${response.status.value}")
            // Only client-error bodies (400 to 499) are logged, at warn level. For 5xx and other
            // codes only the status line is logged, though the body still travels in the
            // exception.
            if (response.status.value in 400..499) {
                logger.warn("${logPrefix}response: $errorBody")
            }
            throw HttpStatusCodeException(response.status.value, response.status.description, errorBody)
        }
        // The body is read once more here for the parser. The error path above reads it only when
        // the status is rejected.
        parser(response.bodyAsText())
    }

    private fun requestNoContent(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        expected: Set<Int> = setOf(200)
    ) {
        // The empty lambda ignores the response text, so these calls succeed on status 200
        // whatever the body contains.
        requestJson<Unit>(method, path, body, expected) { }
    }

    // -------------------------
    // Certificates
    // -------------------------

    fun getCertificateAuthority(): String {
        // Unlike the Misc getters, this unwraps a JSON-quoted string, so the caller gets the
        // certificate text whether the server sends it raw or as a JSON string.
        return requestJson(HttpMethod.Get, "api/v1/Certificates/ca") {
            parseRawOrJsonString(it)
        }
    }

    fun signCertificate(csrPem: String): CertificateResponseDto {
        // The PEM text is passed as the body and so goes through the same JSON encoding as any
        // other body object, not as raw text.
        return requestJson(HttpMethod.Post, "api/v1/Certificates", body = csrPem) {
            apiJson.fromJson<CertificateResponseDto>(it)
        }
    }

    // -------------------------
    // Enums
    // -------------------------

    fun getAccessSchedules(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/AccessSchedules") { apiJson.fromJson<List<EnumValueDto>>(it) }

    // Each Enums getter is a plain GET that decodes the JSON response into a list of EnumValueDto;
    // the getters differ only in the path segment.
    fun getAuditTypes(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/AuditTypes") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getBatteryStatusValues(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/BatteryStatus") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getCommandStatusValues(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/CommandStatus") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getErrorCodeValues(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/ErrorCode") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getDaysOfWeek(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/DaysOfWeek") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getDeviceTypes(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/DeviceTypes") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getFirmwareTypes(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/FirmwareTypes") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getLockFunctions(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/LockFunctions") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getPassageModes(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/PassageModes") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getSignalStrengths(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/SignalStrengths") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getUserTypes(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/UserTypes") { apiJson.fromJson<List<EnumValueDto>>(it) }

    fun getTimeZones(): List<EnumValueDto> =
        requestJson(HttpMethod.Get, "api/v1/Enums/TimeZones") { apiJson.fromJson<List<EnumValueDto>>(it) }

    // -------------------------
    // Misc
    // -------------------------

    fun getAvailability(): String =
        requestJson(HttpMethod.Get, "api/v1/Availability") { it }

    // These Misc getters return the response body exactly as received, with no JSON decoding or
    // unquoting.
    fun getVersion(): String =
        requestJson(HttpMethod.Get, "api/v1/Version") { it }

    fun getConnections(): String =
        requestJson(HttpMethod.Get, "api/v1/Connections") { it }

    // -------------------------
    // Firmware
    // -------------------------

    fun listFirmware(): List<FirmwareDto> =
        requestJson(HttpMethod.Get, "api/v1/Firmware") { apiJson.fromJson<List<FirmwareDto>>(it) }

    // Sends a multipart form instead of a JSON body, so it does not go through requestJson. It
    // repeats requestJson's error handling, except that a 4xx body is not logged.
    fun uploadFirmware(fileName: String, bytes: ByteArray, contentType: ContentType? = null): FirmwareDto = runBlocking {
        val url = buildUrl("api/v1/Firmware")
        val response = try {
            client.submitFormWithBinaryData(
                url = url,
                formData = formData {
                    // The single form part is named `file` and carries the raw bytes.
                    append("file", bytes, Headers.build {
                        // Falls back to application/octet-stream when the caller gives no content
                        // type.
                        append(HttpHeaders.ContentType, (contentType ?: ContentType.Application.OctetStream).toString())
                        // fileName is inserted between quotes as given, so a quote character
                        // inside the name would end the value early.
                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                    })
                }
            ) {
                // Only the Authorization header is added here; the multipart content type comes
                // from submitFormWithBinaryData.
                header(HttpHeaders.Authorization, authHeader)
            }
        } catch (e: Exception) {
            logger.info("${logPrefix}Unable to invoke POST $url: $e")
            throw DormakabaEPlexApiInvocationException(e)
        }
        // Only 200 is accepted, matching the default used by requestJson.
        if (response.status.value != 200) {
            val errorBody = response.bodyAsText()
            logger.info("${logPrefix}Unexpected status for POST $url: ${response.status.value}")
            throw HttpStatusCodeException(response.status.value, response.status.description, errorBody)
        }
        // Decoding errors here propagate unwrapped, as in requestJson.
        apiJson.fromJson<FirmwareDto>(response.bodyAsText())
    }

    fun deleteFirmware(id: UUID) {
        // The UUID's toString form becomes the last path segment.
        requestNoContent(HttpMethod.Delete, "api/v1/Firmware/$id")
    }

    fun deleteFirmwareByType(type: FirmwareType) {
        // The path uses the type's code property rather than its enum name.
        requestNoContent(HttpMethod.Delete, "api/v1/Firmware/Type/${type.code}")
    }

    // -------------------------
    // Gateways
    // -------------------------

    fun getGateway(id: UUID): GatewayDto =
        requestJson(HttpMethod.Get, "api/v1/Gateways/$id") { apiJson.fromJson<GatewayDto>(it) }

    fun deleteGateway(id: UUID) {
        requestNoContent(HttpMethod.Delete, "api/v1/Gateways/$id")
    }

    // The MAC text is placed into the path unchanged, with no normalisation or URL encoding.
    fun getGatewayByMac(mac: String): GatewayDto =
        requestJson(HttpMethod.Get, "api/v1/Gateways/MAC/$mac") { apiJson.fromJson<GatewayDto>(it) }

    // The GatewayDto is sent as the JSON body, and the server's version of the gateway is decoded
    // from the response.
    fun createGateway(gateway: GatewayDto): GatewayDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways", body = gateway) { apiJson.fromJson<GatewayDto>(it) }

    // The listing getters under a gateway are GETs that decode a JSON array into the matching DTO
    // list.
    fun getGatewayLocks(gatewayId: UUID): List<LockDto> =
        requestJson(HttpMethod.Get, "api/v1/Gateways/$gatewayId/Locks") { apiJson.fromJson<List<LockDto>>(it) }

    // Locks reported here are the ones acceptLock acts on, by their own UUID.
    fun getGatewayLocksPendingAcceptance(gatewayId: UUID): List<LockDto> =
        requestJson(HttpMethod.Get, "api/v1/Gateways/$gatewayId/AcceptancePending") { apiJson.fromJson<List<LockDto>>(it) }

    fun getGatewayRouters(gatewayId: UUID): List<RouterDto> =
        requestJson(HttpMethod.Get, "api/v1/Gateways/$gatewayId/Routers") { apiJson.fromJson<List<RouterDto>>(it) }

    // Gateway command methods POST the given command DTO to a path under the gateway and decode
    // the reply. Most decode a CommandStatusDto, while the query-style ones decode identification,
    // status, topology or scan results.
    fun gatewayJoinOn(gatewayId: UUID, body: JoinOnCommandDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/JoinOn", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayJoinOff(gatewayId: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/JoinOff", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayChangeChannel(gatewayId: UUID, body: ChangeChannelCommandDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/ChangeChannel", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayReboot(gatewayId: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Reboot", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayRebootRouters(gatewayId: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Reboot/Routers", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayResetToFactory(gatewayId: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/ResetToFactory", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayIdentification(gatewayId: UUID, body: CommandBaseDto): GatewayIdentificationDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Identification", body = body) { apiJson.fromJson<GatewayIdentificationDto>(it) }

    fun gatewayStatus(gatewayId: UUID, body: CommandBaseDto): GatewayStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Status", body = body) { apiJson.fromJson<GatewayStatusDto>(it) }

    fun gatewayTopology(gatewayId: UUID, body: CommandBaseDto): List<DeviceTopologyDto> =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Topology", body = body) { apiJson.fromJson<List<DeviceTopologyDto>>(it) }

    fun gatewayChannelScan(gatewayId: UUID, body: CommandBaseDto): List<ChannelStatusDto> =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/ChannelScan", body = body) { apiJson.fromJson<List<ChannelStatusDto>>(it) }

    // This command expects status 200 and discards any reply body, unlike the similar commands
    // that return a CommandStatusDto.
    fun gatewayDestroyNetwork(gatewayId: UUID, body: CommandBaseDto) {
        requestNoContent(HttpMethod.Post, "api/v1/Gateways/$gatewayId/DestroyNetwork", body = body)
    }

    fun gatewaySetDateTime(gatewayId: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/SetDateTime", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    // Also body-less on success. The FirmwareUpdateCommandDto is the only command type sent to
    // this path.
    fun gatewayUpdateFirmware(gatewayId: UUID, body: FirmwareUpdateCommandDto) {
        requestNoContent(HttpMethod.Post, "api/v1/Gateways/$gatewayId/UpdateFirmware", body = body)
    }

    fun gatewayFirmwareStoreStatus(gatewayId: UUID, body: CommandBaseDto): List<FirmwareDto> =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/FirmwareStoreStatus", body = body) { apiJson.fromJson<List<FirmwareDto>>(it) }

    fun gatewayClearFirmwareStore(gatewayId: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/ClearFirmwareStore", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    // Gateways / Lock
    fun gatewayLockdown(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Lockdown", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    // These Lock commands address a lock by its number under the given gateway. The Locks section
    // below addresses a lock by its own UUID instead.
    fun gatewayCancelLockdown(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/CancelLockdown", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayEmergencyPassage(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/EmergencyPassage", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayLock(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Lock", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayUnlock(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Unlock", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayPulse(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Pulse", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun gatewayRequestAudits(gatewayId: UUID, lockNumber: Int, body: RequestAuditsCommandDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Audits", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    // Same POST-with-command pattern, but the reply is decoded as LockStatusDto rather than a
    // command status.
    fun gatewayLockStatus(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): LockStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Status", body = body) { apiJson.fromJson<LockStatusDto>(it) }

    fun gatewayLockIdentification(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto): LockIdentificationDto =
        requestJson(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/Identification", body = body) { apiJson.fromJson<LockIdentificationDto>(it) }

    // Like the gateway-level SetDateTime it posts a command, but it discards the reply instead of
    // decoding a CommandStatusDto.
    fun gatewayLockSetDateTime(gatewayId: UUID, lockNumber: Int, body: CommandBaseDto) {
        requestNoContent(HttpMethod.Post, "api/v1/Gateways/$gatewayId/Lock/$lockNumber/SetDateTime", body = body)
    }

    // -------------------------
    // Locks
    // -------------------------

    fun getLock(id: UUID): LockDto =
        requestJson(HttpMethod.Get, "api/v1/Locks/$id") { apiJson.fromJson<LockDto>(it) }

    fun deleteLock(id: UUID) {
        requestNoContent(HttpMethod.Delete, "api/v1/Locks/$id")
    }

    // A PUT with no body; only the status is checked.
    fun acceptLock(id: UUID) {
        requestNoContent(HttpMethod.Put, "api/v1/Locks/$id/Accept")
    }

    // Each Locks command posts the command DTO to a path under the lock's UUID. Each decodes
    // either a CommandStatusDto or the named status or identification DTO.
    fun lockLockdown(id: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Lockdown", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockCancelLockdown(id: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/CancelLockdown", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockEmergencyPassage(id: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/EmergencyPassage", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockUnlock(id: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Unlock", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockLock(id: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Lock", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockPulse(id: UUID, body: CommandBaseDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Pulse", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockRequestAudits(id: UUID, body: RequestAuditsCommandDto): CommandStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Audits", body = body) { apiJson.fromJson<CommandStatusDto>(it) }

    fun lockStatus(id: UUID, body: CommandBaseDto): LockStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Status", body = body) { apiJson.fromJson<LockStatusDto>(it) }

    // Unlike gatewaySetDateTime, this returns nothing and ignores any reply body.
    fun lockSetDateTime(id: UUID, body: CommandBaseDto) {
        requestNoContent(HttpMethod.Post, "api/v1/Locks/$id/SetDateTime", body = body)
    }

    fun lockIdentification(id: UUID, body: CommandBaseDto): LockIdentificationDto =
        requestJson(HttpMethod.Post, "api/v1/Locks/$id/Identification", body = body) { apiJson.fromJson<LockIdentificationDto>(it) }

    // Sends a LockSettingsDto rather than a CommandBaseDto; success is judged on status 200 alone.
    fun lockConfigure(id: UUID, body: LockSettingsDto) {
        requestNoContent(HttpMethod.Post, "api/v1/Locks/$id/Configure", body = body)
    }

    // -------------------------
    // Routers
    // -------------------------

    fun getRouter(id: UUID): RouterDto =
        requestJson(HttpMethod.Get, "api/v1/Routers/$id") { apiJson.fromJson<RouterDto>(it) }

    fun deleteRouter(id: UUID) {
        requestNoContent(HttpMethod.Delete, "api/v1/Routers/$id")
    }

    // Routers use the same command pattern as gateways and locks, posting a CommandBaseDto under
    // the router's UUID.
    fun routerIdentification(id: UUID, body: CommandBaseDto): RouterIdentificationDto =
        requestJson(HttpMethod.Post, "api/v1/Routers/$id/Identification", body = body) { apiJson.fromJson<RouterIdentificationDto>(it) }

    fun routerStatus(id: UUID, body: CommandBaseDto): RouterStatusDto =
        requestJson(HttpMethod.Post, "api/v1/Routers/$id/Status", body = body) { apiJson.fromJson<RouterStatusDto>(it) }

    // -------------------------
    // Sites
    // -------------------------

    fun listSites(): List<SiteDto> =
        requestJson(HttpMethod.Get, "api/v1/Sites") { apiJson.fromJson<List<SiteDto>>(it) }

    // A POST with no body at all: jsonBody is null, so only the headers are sent. The created site
    // is decoded from the reply.
    fun createSite(): SiteDto =
        requestJson(HttpMethod.Post, "api/v1/Sites") { apiJson.fromJson<SiteDto>(it) }

    fun getSite(id: UUID): SiteDto =
        requestJson(HttpMethod.Get, "api/v1/Sites/$id") { apiJson.fromJson<SiteDto>(it) }

    fun deleteSite(id: UUID) {
        requestNoContent(HttpMethod.Delete, "api/v1/Sites/$id")
    }

    // Lists the gateways of one site, which gives the UUIDs used by the gateway methods above.
    fun getSiteGateways(siteId: UUID): List<GatewayDto> =
        requestJson(HttpMethod.Get, "api/v1/Sites/$siteId/Gateways") { apiJson.fromJson<List<GatewayDto>>(it) }

}
