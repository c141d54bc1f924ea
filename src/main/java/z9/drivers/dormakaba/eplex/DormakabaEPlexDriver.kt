/*
 * Connects access-control integration controllers to the ePlex REST API and MQTT broker, either
 * through each controller's own address and credentials or through one shared API set in the
 * daemon config. It imports remote sites, gateways and locks as local Site, Controller and Door
 * rows, and turns MQTT audit and status messages into device state changes and events. The base
 * class drives sync through the hooks: doConnect builds the api, cache and extension;
 * doConnectSync and periodicSync refresh the cache and import; periodicSync also corrects gateway
 * clocks. MQTT messages pass from a callback to a routing task, which finds the owning controller
 * states and resubmits one task per controller, keyed by controller unid. Door mode commands go to
 * the lock through the door driver's state, and the door driver follows this driver's lifecycle
 * calls.
 */
package z9.drivers.dormakaba.eplex

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Projections
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommActivityStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.DoorOfflineException
import z9.drivers.SkipDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.ParsedTunnelableAddress
import z9.drivers.apisync.TunnelConnectProxy
import z9.drivers.apisync.TunnelHttpClientHelper
import z9.drivers.apisync.TunnelableAddressParser
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiCache
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiInvocationException
import z9.drivers.dormakaba.eplex.api.om.BatteryStatus
import z9.drivers.dormakaba.eplex.api.om.CommandBaseDto
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.LockFunction
import z9.drivers.dormakaba.eplex.api.om.SiteDto
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClient
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClientCallback
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClientIds
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexParsedTopic
import z9.drivers.dormakaba.eplex.mqtt.MqttAuditDto
import z9.drivers.dormakaba.eplex.mqtt.MqttGatewayStatusDto
import z9.drivers.dormakaba.eplex.mqtt.MqttLockStatusDto
import z9.drivers.dormakaba.eplex.mqtt.MqttRouterStatusDto
import z9.drivers.dormakaba.eplex.mqtt.MqttTransferStatusDto
import z9.meta.ObjectModel
import z9.om.Account
import z9.om.ExternallyIdentified
import z9.om.ObjPropertyAuto
import z9.om.Site
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeStaticState
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Dates
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ControllerRef
import z9.xml.DoorRef
import z9.xml.SiteRef

/**
 * Handed to the base class constructor as well, so base and driver log lines share this one
 * logger.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEPlexDriver::class.java, "z9.drivers.dormakaba.eplex", "DormakabaEPlexDriver")

/**
 * ePlex integration controller driver.
 */
class DormakabaEPlexDriver :
    ApiSyncDriverBase<
        DormakabaEPlexApi,
        DormakabaEPlexApiCache,
        Domain2DormakabaEplex,
        UnusedApiSyncSelectiveDeleteIterator,
        UnusedApiSyncPollEvtsIterator,
        DormakabaEPlexControllerExt
    >(
        DevPlatform.DORMAKABA_EPLEX,
        NAME,
        DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION,
        arrayOf(SyncObjType.SITE, SyncObjType.DEV),
        setOf(SyncObjSubType.DEV_DOOR),
        mapOf(SyncObjType.SITE to 50),
        DevPlatform.DORMAKABA_EPLEX,
        5_000,
        5_000,
        logger
    ) {

    // Plain HTTP client used by the shared API and by per-controller APIs whose address is not
    // tunneled; tunneled addresses get clients from tunneledClients instead.
    private val client = HttpClient(CIO)
    // Keyed by "gatewayId|host|port|scheme", so controllers that reach the same tunnel target with
    // the same scheme reuse one client; entries stay until stop closes and clears them.
    private val tunneledClients = ConcurrentHashMap<String, HttpClient>()
    // Gets run, onDbChanges, healthCheck, abort, getThreads, join and stop from this driver right
    // after the base class handles each; its door states also supply lock ids, APIs and credential
    // maps for doorModeChange and onMqttAudit.
    internal val doorDriver = DormakabaEPlexDoorDriver(this)
    // Set by tryConnectSharedApi after a successful listSites probe and read by doConnect in
    // shared mode; it can stay set while sharedApiConnected is false if starting the shared MQTT
    // client fails afterwards.
    private val sharedApi = AtomicReference<DormakabaEPlexApi?>(null)
    // Checked together with sharedApi; a shared-mode controller connects only when both are set.
    private val sharedApiConnected = AtomicBoolean(false)
    // Holds at most one shared client: startSharedMqttIfConfigured takes and disconnects the
    // previous one before building another, and stores the new one only after it has connected and
    // subscribed.
    private val sharedMqttClient = AtomicReference<DormakabaEPlexMqttClient?>(null)
    // True while a retry of tryConnectSharedApi is pending; scheduleApiRetry sets it with
    // compareAndSet and tryConnectSharedApi clears it on entry, so at most one retry is queued at
    // a time.
    private val apiRetryScheduled = AtomicBoolean(false)

    /**
     * Shared-API routing table: gateway external ID to the controller states that import the
     * gateway, keyed by account unid ([NO_ACCOUNT_KEY] when the controller has no account).
     * More than one entry for a gateway means two accounts carry the same ePlex site UUID.
     * The map is populated during sync and consulted when routing incoming MQTT messages.
     */
    private val gatewayToControllerStates = ConcurrentHashMap<String, ConcurrentHashMap<Int, ApiSyncDriverBase.ControllerState>>()

    // MQTT clients of controllers that use their own address and credentials, keyed by controller
    // unid; doMaintainConnect prefers an entry here over the shared client.
    private val mqttClientsByControllerUnid = ConcurrentHashMap<Int, DormakabaEPlexMqttClient>()

    // Lazy, so the node-derived id and its log line are produced once, on the first call that
    // needs them.
    private val derivedMqttClientIdBase: String by lazy {
        val node = daemonGlobals.daemonConfig.nodeConfig
        val clientIdBase = DormakabaEPlexMqttClientIds.deriveDefault(
            node.nodeUuid,
            node.nodeId,
            DormakabaEPlexMqttClientIds.localHostName()
        )
        logger.info("mqttClientId not configured, using derived MQTT client id base: $clientIdBase")
        clientIdBase
    }

    // resolveBase receives the configured mqttClientId and a lambda for the derived base;
    // per-controller clients extend the resolved base with the controller unid, while the shared
    // client uses it as it is.
    internal fun mqttClientIdBase(): String =
        DormakabaEPlexMqttClientIds.resolveBase(
            daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig.mqttClientId
        ) { derivedMqttClientIdBase }

    // Falls back to one executor thread when the config leaves the count unset.
    override fun getNumExecutorThreads(): Int =
        daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig.numExecutorThreads ?: 1

    // Removes this controller state from every gateway entry by identity (===), not equality, so
    // another account's state for the same gateway stays. An inner map left empty is dropped with
    // remove(key, map), which removes the key only if it still points to that same map instance.
    // Last, the controller's own MQTT client is stopped; with no client registered that call does
    // nothing.
    override fun onControllerStateRemoved(controllerState: ApiSyncDriverBase.ControllerState) {
        gatewayToControllerStates.forEach { (gatewayId, map) ->
            if (map.values.removeIf { it === controllerState }) {
                logger.info("${controllerState.logPrefix}onControllerStateRemoved: removed gateway mapping $gatewayId")
            }
            // Clean up empty inner maps
            if (map.isEmpty()) {
                gatewayToControllerStates.remove(gatewayId, map)
            }
        }
        // Ensure MQTT client is stopped when controller is removed
        stopMqttForController(controllerState.controllerUnid)
    }

    // True only when address, username and password are all non-blank. If any one is blank, for
    // example a blank password with the other two set, the controller runs in shared mode with the
    // daemon-wide API and the shared MQTT client.
    private fun usesPerControllerConnection(controllerState: ApiSyncDriverBase.ControllerState) =
        !NullSafe.isNullOrBlank(controllerState.controllerAddress) &&
            !NullSafe.isNullOrBlank(controllerState.controllerUsername) &&
            !NullSafe.isNullOrBlank(controllerState.controllerPassword)

    // Per-controller mode parses the address, computes the base URL, picks an HTTP client and
    // probes with listSites; shared mode reuses sharedApi and fails with a NETWORK offline reason
    // if it is missing or not marked connected. Address, tunnel and connectivity failures become
    // CommOfflineReasonException so the base class can record why the controller is offline. After
    // the api is chosen the cache, domain mapper and extension are filled in, audit type names
    // loaded and, in per-controller mode only, the MQTT client started.
    override fun doConnect(controllerState: ApiSyncDriverBase.ControllerState) {
        val driverConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
        val api: DormakabaEPlexApi
        var parsedAddress: ParsedTunnelableAddress? = null
        if (usesPerControllerConnection(controllerState)) {
            val address = try {
                // An address that cannot be parsed is reported as a NETWORK offline reason instead
                // of a raw IllegalArgumentException.
                TunnelableAddressParser.parse(controllerState.controllerAddress!!)
            } catch (e: IllegalArgumentException) {
                throw CommOfflineReasonException(
                    CommOfflineReason.NETWORK,
                    e.message ?: "invalid controller address",
                    e
                )
            }
            parsedAddress = address
            // controllerDisableEncryption picks the scheme here and also the encryption state that
            // reportOnline records.
            val scheme = if (controllerState.controllerDisableEncryption) "http" else "https"
            val port = controllerState.controllerPort
            val baseUrl = try {
                // An IllegalStateException from computing the URL, such as a tunneled address with
                // no tunnelServiceUrl set, is turned into a NETWORK offline reason.
                TunnelHttpClientHelper.computeBaseUrl(
                    address,
                    port,
                    scheme,
                    driverConfig.tunnelServiceUrl
                )
            } catch (e: IllegalStateException) {
                throw CommOfflineReasonException(
                    CommOfflineReason.NETWORK,
                    e.message ?: "tunnel-service URL not configured",
                    e
                )
            }
            // Tunneled addresses get their own HTTP client, shared per tunnel target.
            val apiClient = if (address.isTunneled) {
                // computeIfAbsent builds at most one client per key, each configured for its
                // tunnel through configureIfTunneled.
                tunneledClients.computeIfAbsent(
                    "${address.gatewayId}|${address.host}|$port|$scheme"
                ) {
                    HttpClient(CIO) {
                        TunnelHttpClientHelper.configureIfTunneled(this, address, port, scheme)
                    }
                }
            } else {
                client
            }
            api = DormakabaEPlexApi(
                apiClient,
                baseUrl,
                controllerState.controllerUsername!!,
                controllerState.controllerPassword!!,
                controllerState.logPrefix
            )
            // Verify connectivity
            try {
                // listSites is the connectivity probe: an invocation error whose cause maps to an
                // offline reason becomes CommOfflineReasonException, and one whose cause maps to
                // no reason is rethrown unchanged.
                api.listSites()
            } catch (e: DormakabaEPlexApiInvocationException) {
                val reason = toCommOfflineReason(e.cause)
                if (reason != null) {
                    throw CommOfflineReasonException(reason, e)
                }
                throw e
            }
            // Version lookup failures are only logged, so they do not fail the connect.
            logApiVersion(controllerState.logPrefix, api)
        } else {
            // Shared mode: use the existing global API
            api = sharedApi.get()
                ?: throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Shared ePlex API not connected")
            // Both checks are needed because sharedApi can be non-null while the connected flag is
            // false after a failed shared MQTT start.
            if (!sharedApiConnected.get()) {
                throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Shared ePlex API not connected")
            }
        }
        // The api must be assigned before loadAuditTypes and startMqttForController, which read
        // controllerState.api and return early when it is not a DormakabaEPlexApi.
        controllerState.api = api
        controllerState.domain2api = Domain2DormakabaEplex(controllerState.logPrefix)
        controllerState.cache = DormakabaEPlexApiCache(controllerState.logPrefix)
        // An existing extension is kept across reconnects, so the lastGatewayTimeSyncAt throttle
        // survives; auditTypeByValue is replaced by loadAuditTypes only when its fetch succeeds.
        if (controllerState.ext == null) {
            controllerState.ext = DormakabaEPlexControllerExt()
        }
        loadAuditTypes(controllerState)

        // Start per-controller MQTT client
        if (parsedAddress != null) {
            // parsedAddress is set only in per-controller mode; shared-mode controllers receive
            // events through the shared MQTT client instead.
            startMqttForController(controllerState, parsedAddress)
        }
    }

    override fun reportOnline(controllerState: ApiSyncDriverBase.ControllerState) {
        // Reports ONLINE with a CONTROLLER_ONLINE event and derives the encryption state from
        // controllerDisableEncryption, e.g. disabled encryption gives UNENCRYPTED; shared-mode
        // controllers report from the same flag.
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid,
            CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
            CommEncryptionStateDelta(
                if (controllerState.controllerDisableEncryption) CommEncryptionState.UNENCRYPTED
                else CommEncryptionState.ENCRYPTED
            )
        )
    }

    override fun reportOffline(
        controllerState: ApiSyncDriverBase.ControllerState,
        commOfflineReason: CommOfflineReason?
    ) {
        // Records OFFLINE with a CONTROLLER_OFFLINE event; commOfflineReason may be null and is
        // passed on unchanged.
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid,
            CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.CONTROLLER_OFFLINE)),
            CommOfflineReasonDelta(commOfflineReason)
        )
    }

    // Calls connect on the controller's own MQTT client when one is registered, otherwise on the
    // shared client if it exists; with neither present nothing happens.
    override fun doMaintainConnect(controllerState: ApiSyncDriverBase.ControllerState) {
        // Ensure MQTT client is connected and subscribed
        val perControllerMqtt = mqttClientsByControllerUnid[controllerState.controllerUnid]
        if (perControllerMqtt != null) {
            perControllerMqtt.connect()
        } else {
            sharedMqttClient.get()?.connect()
        }
    }

    override fun doConnectSync(controllerState: ApiSyncDriverBase.ControllerState) {
        // The cache must be refreshed first because importRemoteSitesAndDevices reads sites,
        // gateways and locks only from the cache.
        refreshCache(controllerState)
        importRemoteSitesAndDevices(controllerState)
    }

    override fun periodicSync(controllerState: ApiSyncDriverBase.ControllerState) {
        refreshCache(controllerState)
        importRemoteSitesAndDevices(controllerState)
        // Runs after the import so it works from the gateway list refreshCache has just fetched.
        syncGatewayTimes(controllerState)
    }

    /**
     * For each known online gateway, periodically ask it for its current time and issue
     * SetDateTime if drift exceeds threshold or the time is missing.
     * Each gateway is synced at most once per [GATEWAY_TIME_SYNC_INTERVAL]
     * via [DormakabaEPlexControllerExt.lastGatewayTimeSyncAt].
     */
    private fun syncGatewayTimes(controllerState: ApiSyncDriverBase.ControllerState) {
        // Returns quietly when the controller state does not yet carry this driver's api, cache or
        // extension types.
        val api = controllerState.api as? DormakabaEPlexApi ?: return
        val cache = controllerState.cache as? DormakabaEPlexApiCache ?: return
        val ext = controllerState.ext as? DormakabaEPlexControllerExt ?: return
        val now = Instant.now()
        for (gateway in cache.getAllGateways()) {
            // Only the online flag of the cached gateway is checked; an offline gateway keeps its
            // last sync time, so it is tried again on the first periodic sync after that time is
            // an hour old and it shows online.
            if (!gateway.online) {
                if (logger.isTraceEnabled) {
                    logger.trace("${controllerState.logPrefix}syncGatewayTimes: gateway ${gateway.id} offline, skipping")
                }
                continue
            }
            val lastSyncAt = ext.lastGatewayTimeSyncAt[gateway.id]
            // Example: a gateway synced 40 minutes ago is skipped because 40 minutes is under the
            // one-hour interval; after 60 minutes or more it is queried again.
            if (lastSyncAt != null && Duration.between(lastSyncAt, now) < GATEWAY_TIME_SYNC_INTERVAL) {
                if (logger.isTraceEnabled) {
                    logger.trace("${controllerState.logPrefix}syncGatewayTimes: gateway ${gateway.id} last synced at $lastSyncAt, skipping")
                }
                continue
            }
            // Recorded before the call so failed attempts are throttled as well.
            ext.lastGatewayTimeSyncAt[gateway.id] = now
            try {
                // Each gateway has its own try, so a failing gateway is logged and the loop goes
                // on to the next one.
                val status = api.gatewayStatus(gateway.id, CommandBaseDto(1))
                val gatewayTimeStamp = status.timeStamp
                if (gatewayTimeStamp == null) {
                    logger.info("${controllerState.logPrefix}syncGatewayTimes: gateway ${gateway.id} returned no timeStamp; issuing SetDateTime unconditionally")
                    api.gatewaySetDateTime(gateway.id, CommandBaseDto(1))
                    continue
                }
                // Positive drift means the gateway clock is ahead. Example: a gateway 7,000 ms
                // ahead gives abs(7000) > 5000 and triggers SetDateTime; one 3,000 ms behind gives
                // -3000, abs 3000, which is within the threshold and only logged at debug.
                val driftMs = gatewayTimeStamp.toInstant().toEpochMilli() - System.currentTimeMillis()
                if (kotlin.math.abs(driftMs) > GATEWAY_TIME_DELTA_THRESHOLD_MS) {
                    logger.info("${controllerState.logPrefix}syncGatewayTimes: gateway ${gateway.id} drift ${driftMs}ms exceeds threshold ${GATEWAY_TIME_DELTA_THRESHOLD_MS}ms; issuing SetDateTime")
                    api.gatewaySetDateTime(gateway.id, CommandBaseDto(1))
                } else if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}syncGatewayTimes: gateway ${gateway.id} drift ${driftMs}ms within threshold")
                }
            } catch (e: Exception) {
                logger.warn("${controllerState.logPrefix}syncGatewayTimes: gateway ${gateway.id} failed: ${e.javaClass.simpleName} $e")
            }
        }
    }

    // Only sites are prepared; any other object type is skipped. A site that already has an
    // externalId gets it as remoteTag, so executeSyncTaskElement sees a non-null remoteTag and
    // creates no new remote site. executeSyncTaskElement only checks that apiUpdate is non-null.
    override fun domain2ApiUpdate(
        controllerState: ApiSyncDriverBase.ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        when (taskElement.syncObjType) {
            SyncObjType.SITE -> {
                val site = taskElement.obj as Site
                if (site.externalId != null) {
                    taskElement.syncStateElement.remoteTag = site.externalId
                }
                taskElement.apiUpdate = SiteDto(UUID(0L, 0L))
            }

            else -> throw SkipDomainObjectException("Unsupported syncObjType ${taskElement.syncObjType}")
        }
    }

    // Site deletes carry the stored remoteTag; every other type, and any site without a remoteTag,
    // ends with a null apiDelete and is skipped by SkipDomainObjectException.
    override fun domain2ApiDelete(
        controllerState: ApiSyncDriverBase.ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        when (taskElement.syncObjType) {
            SyncObjType.SITE -> taskElement.apiDelete =
                taskElement.syncStateElement.remoteTag

            else -> taskElement.apiDelete = null
        }
        if (taskElement.apiDelete == null) {
            throw SkipDomainObjectException("No remoteTag for delete")
        }
    }

    // Deletes a site by its remoteTag, or creates a remote site when an update has no remoteTag
    // yet; other types do nothing here. UUID.fromString throws IllegalArgumentException for a
    // remoteTag that is not in UUID form.
    override fun executeSyncTaskElement(
        controllerState: ApiSyncDriverBase.ControllerState,
        taskElement: ApiSyncTaskElement
    ) {
        val api = controllerState.api as DormakabaEPlexApi
        when (taskElement.syncObjType) {
            SyncObjType.SITE -> {
                if (taskElement.apiDelete != null) {
                    val remoteTag = taskElement.syncStateElement.remoteTag
                    if (remoteTag != null) {
                        api.deleteSite(UUID.fromString(remoteTag))
                    }
                } else if (
                    taskElement.apiUpdate != null &&
                    taskElement.syncStateElement.remoteTag == null
                ) {
                    // New site having no externalId, we are creating it
                    val result = api.createSite()
                    // The new remote id is only recorded on syncUpdateSpec;
                    // postExecuteSyncTaskElements copies it into Site.externalId.
                    taskElement.syncUpdateSpec?.remoteTag = result.id.toString()
                }
            }

            else -> {}
        }
    }

    // Handles the whole batch in one transaction: each site with a new remote id is reloaded in a
    // fresh session and gets that id as externalId, but only while its externalId is still null,
    // so a value set meanwhile is not overwritten.
    override fun postExecuteSyncTaskElements(
        controllerState: ApiSyncDriverBase.ControllerState,
        taskElements: List<ApiSyncTaskElement>
    ) {
        // Set externalId for newly created Site objects
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            for (element in taskElements) {
                if (element.syncObjType != SyncObjType.SITE) continue
                val remoteTag = element.syncUpdateSpec?.remoteTag ?: continue
                val site = element.obj as? Site ?: continue
                // A site deleted in the meantime is skipped instead of failing the batch.
                val reloadedSite = session.get(Site::class.java, site.unid) ?: continue
                if (reloadedSite.externalId == null) {
                    reloadedSite.externalId = remoteTag
                    session.update(reloadedSite)
                    logger.info("${controllerState.logPrefix}postExecuteSyncTaskElements: updated ${SiteRef(reloadedSite)} externalId=$remoteTag")
                }
            }
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * No-op: ePlex events arrive through the MQTT subscription rather than by polling.
     */
    override fun pollEvts(controllerState: ApiSyncDriverBase.ControllerState) {
    }

    // The shared API connect runs last, after both this driver and the door driver have started;
    // on failure it schedules its own retry on getExecutor().
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)
        doorDriver.run(daemonGlobals, threadGroup)
        tryConnectSharedApi()
    }

    // Each of these lifecycle calls goes to the base class first and then to the door driver.
    override fun onDbChanges(changes: List<DbChange>) {
        super.onDbChanges(changes)
        doorDriver.onDbChanges(changes)
    }

    override fun healthCheck() {
        super.healthCheck()
        doorDriver.healthCheck()
    }

    override fun abort() {
        super.abort()
        doorDriver.abort()
    }

    /**
     * IO threads are the integration controller IO threads plus the door driver threads.
     */
    override fun getThreads(): List<Thread>? {
        // Either source may return null, and a null source is left out; the result is a list even
        // when both are null, possibly empty.
        val threads = ArrayList<Thread>()
        val integrationControllerThreads = super.getThreads()
        if (integrationControllerThreads != null) {
            threads.addAll(integrationControllerThreads)
        }
        val doorDriverThreads = doorDriver.getThreads()
        if (doorDriverThreads != null) {
            threads.addAll(doorDriverThreads)
        }
        return threads
    }

    // The base threads and the door driver threads are each given the full millis to finish.
    override fun join(millis: Int) {
        super.join(millis)
        doorDriver.join(millis)
    }

    // Teardown order: retry flag cleared, door driver stopped, MQTT clients disconnected, tunnel
    // HTTP clients closed, shared state and routing table cleared, and only then the base class
    // stopped.
    override fun stop() {
        apiRetryScheduled.set(false)
        doorDriver.stop()
        // Disconnect all per-controller MQTT clients
        mqttClientsByControllerUnid.forEach { (_, client) -> client.disconnect() }
        mqttClientsByControllerUnid.clear()
        // Disconnect shared MQTT client
        sharedMqttClient.getAndSet(null)?.disconnect()
        tunneledClients.values.forEach { it.close() }
        tunneledClients.clear()
        sharedApi.set(null)
        sharedApiConnected.set(false)
        gatewayToControllerStates.clear()
        super.stop()
    }

    // The retry flag is cleared first, so the scheduled run that lands here frees the slot for a
    // later retry. Missing url, client id or secret means controllers use per-controller
    // connections only, and no retry is scheduled.
    private fun tryConnectSharedApi() {
        apiRetryScheduled.set(false)
        if (sharedApiConnected.get()) return
        val driverConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
        val apiUrl = driverConfig.apiUrl
        val clientId = driverConfig.apiClientId
        val clientSecret = driverConfig.apiClientSecret
        if (apiUrl.isNullOrBlank() || clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
            logger.info("tryConnectSharedApi: global ePlex API credentials not configured, using per-controller connections")
            return
        }
        val api = DormakabaEPlexApi(
            client, apiUrl, clientId, clientSecret, "[shared] "
        )
        try {
            // listSites checks the credentials before the api is published in sharedApi.
            api.listSites()
            sharedApi.set(api)
            sharedApiConnected.set(true)
            logger.info("tryConnectSharedApi: connected to ePlex API at $apiUrl")
            logApiVersion("[shared] ", api)
            // An exception from starting MQTT also lands in the catch below: the connected flag
            // goes back to false and a retry is scheduled, while sharedApi keeps the new api.
            startSharedMqttIfConfigured()
        } catch (e: Exception) {
            logger.warn("tryConnectSharedApi: failed to connect to ePlex API at $apiUrl: $e")
            sharedApiConnected.set(false)
            // Schedule a retry of the shared connection.
            scheduleApiRetry()
        }
    }

    /**
     * Schedule a single retry of the shared API connection. Only one retry is
     * pending at a time.
     */
    private fun scheduleApiRetry() {
        // Example: two failures within the 30-second delay produce one scheduled retry, because
        // the second compareAndSet finds the flag already true.
        if (!apiRetryScheduled.compareAndSet(false, true)) return
        getExecutor().schedule(null, { tryConnectSharedApi() }, API_RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS)
        logger.info("scheduleApiRetry: will retry ePlex API connection in $API_RETRY_INTERVAL_SECONDS seconds")
    }

    // The broker host is the host part of apiUrl; a blank apiUrl, one that cannot be parsed as a
    // URI or one with no host part leaves MQTT off with a warning. Port defaults to 8883 and SSL
    // to true when unset.
    private fun startSharedMqttIfConfigured() {
        val api = sharedApi.get() ?: return
        val driverConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
        val apiUrl = driverConfig.apiUrl
        // Extract broker host from API URL
        val brokerHost = if (!apiUrl.isNullOrBlank()) {
            runCatching { URI(apiUrl).host }.getOrNull()
        } else null
        if (brokerHost.isNullOrBlank()) {
            logger.warn("startSharedMqttIfConfigured: no MQTT broker host in apiUrl $apiUrl, skipping MQTT -- no events will arrive")
            return
        }
        val clientId = mqttClientIdBase()
        val port = driverConfig.mqttBrokerPort ?: 8883
        val useSsl = driverConfig.mqttUseSsl ?: true
        // Disconnect any existing client before creating a new one.
        sharedMqttClient.getAndSet(null)?.disconnect()
        val mqttClient = DormakabaEPlexMqttClient(
            api = api,
            brokerHost = brokerHost,
            brokerPort = port,
            clientId = clientId,
            callback = MqttCallback(ownerControllerUnid = null),
            useSsl = useSsl
        )
        try {
            mqttClient.connect()
        } catch (e: Exception) {
            // A client dropped here would otherwise keep reconnecting under the same client id.
            mqttClient.shutdown()
            throw e
        }
        // The client is stored in sharedMqttClient only after connect and subscribe succeed; until
        // then doMaintainConnect finds no shared client to reconnect.
        mqttClient.subscribe("Gateway/#")
        sharedMqttClient.set(mqttClient)
        logger.info("startSharedMqttIfConfigured: connected to MQTT broker at $brokerHost:$port")
    }

    // Bridges MQTT callbacks into the executor: each message is wrapped as an MqttMessage and
    // submitted with a null key inside an MqttRoutingTask. ownerControllerUnid is null for the
    // shared client, whose messages are routed by gateway id, and the controller unid for a
    // per-controller client.
    private inner class MqttCallback(
        private val ownerControllerUnid: Int?
    ) : DormakabaEPlexMqttClientCallback {
        override fun onAudit(topic: DormakabaEPlexParsedTopic, payload: MqttAuditDto) {
            getExecutor().submit(null, MqttRoutingTask(MqttMessage.Audit(topic, payload), ownerControllerUnid))
        }

        override fun onGatewayStatus(topic: DormakabaEPlexParsedTopic, payload: MqttGatewayStatusDto) {
            getExecutor().submit(null, MqttRoutingTask(MqttMessage.GatewayStatus(topic, payload), ownerControllerUnid))
        }

        override fun onRouterStatus(topic: DormakabaEPlexParsedTopic, payload: MqttRouterStatusDto) {
            getExecutor().submit(null, MqttRoutingTask(MqttMessage.RouterStatus(topic, payload), ownerControllerUnid))
        }

        override fun onLockStatus(topic: DormakabaEPlexParsedTopic, payload: MqttLockStatusDto) {
            getExecutor().submit(null, MqttRoutingTask(MqttMessage.LockStatus(topic, payload), ownerControllerUnid))
        }

        override fun onTransferStatus(topic: DormakabaEPlexParsedTopic, payload: MqttTransferStatusDto) {
            getExecutor().submit(null, MqttRoutingTask(MqttMessage.TransferStatus(topic, payload), ownerControllerUnid))
        }
    }

    // Decides which controller states get a message and passes it to submitMqttMessageTask once
    // for each. A per-controller client's message goes straight to its owner, or is dropped if
    // that controller state no longer exists. A shared-client message is routed by the gateway id
    // in its topic, first through gatewayToControllerStates and, when the gateway has no entry
    // yet, by a database lookup.
    private inner class MqttRoutingTask(
        private val message: MqttMessage,
        private val ownerControllerUnid: Int?
    ) : Runnable {
        override fun run() {
            if (ownerControllerUnid != null) {
                val controllerState = findControllerStateByUnid(ownerControllerUnid) ?: return
                // Queue the message task on the controller's own executor bucket so that
                // DB operations for a given controller run in order.
                submitMqttMessageTask(controllerState, message)
                return
            }
            // The when is exhaustive over the sealed MqttMessage, so adding a subtype requires a
            // new branch here.
            val gatewayExternalId = when (val m = message) {
                is MqttMessage.Audit -> m.topic.gatewayId
                is MqttMessage.GatewayStatus -> m.topic.gatewayId
                is MqttMessage.RouterStatus -> m.topic.gatewayId
                is MqttMessage.LockStatus -> m.topic.gatewayId
                is MqttMessage.TransferStatus -> m.topic.gatewayId
            }
            // Messages without a gateway id cannot be routed in shared mode and are dropped.
            if (gatewayExternalId.isNullOrBlank()) {
                logger.info("MqttRoutingTask: message has no gatewayId")
                return
            }
            // Fast path: route to every known owner
            val owning = gatewayToControllerStates[gatewayExternalId]
            // Example: a gateway imported by two accounts has two entries, so the message is
            // submitted twice, once per controller state and each under its own executor key.
            if (owning != null && owning.isNotEmpty()) {
                for (controllerState in owning.values) {
                    submitMqttMessageTask(controllerState, message)
                }
                return
            }
            // Gateway not in the routing table yet: look it up in the database,
            // register its owners, then route again.
            val session = dbFacade.openSessionNoCache()
            try {
                // Matches ePlex gateway controllers by external id across all accounts; each
                // match's physicalParent is then taken as the integration controller that imported
                // it.
                @Suppress("UNCHECKED_CAST")
                val gateways = session.createCriteria(Controller::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Controller.externalId.propertyName, gatewayExternalId))
                    .add(Restrictions.eq(ObjPropertyAuto.Controller.devPlatform.propertyName, DevPlatform.DORMAKABA_EPLEX))
                    .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY))
                    .list() as List<Controller>
                if (gateways.isEmpty()) {
                    logger.info("MqttRoutingTask: gateway not found for externalId=$gatewayExternalId")
                    return
                }
                for (gateway in gateways) {
                    val integrationController = ObjectModel.proxySafeCast(gateway.physicalParent, Controller::class.java)
                    if (integrationController == null) {
                        logger.info("MqttRoutingTask: integration controller not found for gateway ${ControllerRef(gateway)}")
                        continue
                    }
                    val controllerState = findControllerStateByUnid(integrationController.unid)
                    if (controllerState == null) {
                        logger.info("MqttRoutingTask: no controllerState for integration ${integrationController.unid}")
                        continue
                    }
                    if (usesPerControllerConnection(controllerState)) {
                        // Per-controller connections own their own MQTT client,
                        // so messages are routed directly via ownerControllerUnid
                        continue
                    }
                    registerSharedGatewayRoute(gatewayExternalId, controllerState)
                }
                // Re-route now that the gateway is registered
                val allOwners = gatewayToControllerStates[gatewayExternalId]
                // If every match was skipped or unresolved, no owner is registered and the message
                // is dropped.
                if (allOwners != null) {
                    for (controllerState in allOwners.values) {
                        submitMqttMessageTask(controllerState, message)
                    }
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    /**
     * MQTT payloads handed from the MQTT client callback to the driver executor.
     */
    private sealed class MqttMessage {
        data class Audit(
            val topic: DormakabaEPlexParsedTopic,
            val payload: MqttAuditDto
        ) : MqttMessage()

        data class GatewayStatus(
            val topic: DormakabaEPlexParsedTopic,
            val payload: MqttGatewayStatusDto
        ) : MqttMessage()

        data class RouterStatus(
            val topic: DormakabaEPlexParsedTopic,
            val payload: MqttRouterStatusDto
        ) : MqttMessage()

        data class LockStatus(
            val topic: DormakabaEPlexParsedTopic,
            val payload: MqttLockStatusDto
        ) : MqttMessage()

        data class TransferStatus(
            val topic: DormakabaEPlexParsedTopic,
            val payload: MqttTransferStatusDto
        ) : MqttMessage()
    }

    // Runs under one controller's executor key. The controller state is looked up again by unid
    // when the task runs, so a message for a controller removed after submission is dropped.
    private inner class MqttMessageTask(
        private val controllerUnid: Int,
        private val message: MqttMessage
    ) : Runnable {

        override fun run() {
            val controllerState = findControllerStateByUnid(controllerUnid) ?: return
            when (val msg = message) {
                is MqttMessage.Audit ->
                    onMqttAudit(controllerState, msg.topic, msg.payload)

                is MqttMessage.GatewayStatus ->
                    onMqttGatewayStatus(controllerState, msg.topic, msg.payload)

                is MqttMessage.RouterStatus ->
                    onMqttRouterStatus(controllerState, msg.topic, msg.payload)

                is MqttMessage.LockStatus ->
                    onMqttLockStatus(controllerState, msg.topic, msg.payload)

                is MqttMessage.TransferStatus ->
                    onMqttTransferStatus(controllerState, msg.topic, msg.payload)
            }
        }
    }

    private fun submitMqttMessageTask(
        controllerState: ApiSyncDriverBase.ControllerState,
        message: MqttMessage
    ) {
        val controllerUnid = controllerState.controllerUnid
        // The controller unid is the executor key, so every MQTT task of one controller goes to
        // the same bucket.
        getExecutor().submit(controllerUnid, controllerState.logPrefix, MqttMessageTask(controllerUnid, message))
    }

    // Any gateway status message marks the gateway ONLINE and IDLE, whatever else the payload
    // holds; the payload id is preferred over the topic's gateway id.
    private fun onMqttGatewayStatus(
        controllerState: ApiSyncDriverBase.ControllerState,
        topic: DormakabaEPlexParsedTopic,
        payload: MqttGatewayStatusDto
    ) {
        val gatewayExternalId = payload.id ?: topic.gatewayId
        if (gatewayExternalId.isNullOrBlank()) {
            logger.info("${controllerState.logPrefix}onMqttGatewayStatus: missing gatewayId")
            return
        }
        updateControllerStateFromGatewayStatus(controllerState, gatewayExternalId)
    }

    private fun onMqttRouterStatus(
        controllerState: ApiSyncDriverBase.ControllerState,
        topic: DormakabaEPlexParsedTopic,
        payload: MqttRouterStatusDto
    ) {
        // Routers have no corresponding Z9 device, so there is nothing to do here except log.
        val routerId = payload.id ?: topic.routerId
        if (routerId.isNullOrBlank()) {
            logger.info("${controllerState.logPrefix}onMqttRouterStatus: missing routerId")
            return
        }
        logger.info("${controllerState.logPrefix}onMqttRouterStatus: routerId=$routerId (no Z9 router device to update)")
    }

    // The payload's lock id is preferred over the topic's; with neither present the message is
    // dropped.
    private fun onMqttLockStatus(
        controllerState: ApiSyncDriverBase.ControllerState,
        topic: DormakabaEPlexParsedTopic,
        payload: MqttLockStatusDto
    ) {
        val lockExternalId = payload.id ?: topic.lockId
        if (lockExternalId.isNullOrBlank()) {
            logger.info("${controllerState.logPrefix}onMqttLockStatus: missing lockId")
            return
        }
        updateDoorStateFromLockStatus(controllerState, lockExternalId, payload)
    }

    // Example: percentDone 57 gives SYNC, 100 or more gives IDLE, and a null percentDone drops the
    // message. The target is the most specific id in the topic: a lock id wins over a router id,
    // which wins over a gateway id; with none of them nothing is updated.
    private fun onMqttTransferStatus(
        controllerState: ApiSyncDriverBase.ControllerState,
        topic: DormakabaEPlexParsedTopic,
        payload: MqttTransferStatusDto
    ) {
        val percentDone = payload.percentDone ?: return
        val commActivityState =
            if (percentDone >= 100) CommActivityState.IDLE else CommActivityState.SYNC

        when {
            !topic.lockId.isNullOrBlank() ->
                updateDoorCommActivityState(controllerState, topic.lockId!!, commActivityState)

            !topic.routerId.isNullOrBlank() ->
                logger.info("${controllerState.logPrefix}onMqttTransferStatus: routerId=${topic.routerId} (no Z9 router device to update)")

            !topic.gatewayId.isNullOrBlank() ->
                updateControllerCommActivityState(controllerState, topic.gatewayId, commActivityState)
        }
    }

    // Finds by external id within the controller's account, passing null as the account unid when
    // the controller has none; the same remote id under another account resolves to that account's
    // own row.
    private fun <T : ExternallyIdentified> findInControllerAccount(
        session: Session,
        controllerState: ApiSyncDriverBase.ControllerState,
        pojoClass: Class<T>,
        externalId: String
    ): T? =
        DbFacade.findByExternalIdAndAccount(session, pojoClass, externalId, controllerState.accountRef?.unid)

    // Opens its own session for each message; flushAndCommitIfTransactionActive commits only when
    // a transaction is active at that point, and the session is closed on the early return as
    // well.
    private fun updateControllerStateFromGatewayStatus(
        controllerState: ApiSyncDriverBase.ControllerState,
        gatewayExternalId: String
    ) {
        val logPrefix = controllerState.logPrefix
        val session = dbFacade.openSessionNoCache()
        try {
            val gateway = findInControllerAccount(session, controllerState, Controller::class.java, gatewayExternalId)
            if (gateway == null) {
                logger.info("${logPrefix}updateControllerStateFromGatewayStatus: controller not found for externalId=$gatewayExternalId")
                return
            }
            dbFacade.changeDevAspectState(
                logPrefix, session, gateway,
                CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
                CommActivityStateDelta(CommActivityState.IDLE)
            )
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Builds one delta list so every aspect changes in a single changeDevAspectState call.
    // Example: battery V2, lockoutState true and voltage "3.1" give ONLINE, IDLE, BATTERY_LOW,
    // STATIC_STATE_LOCKED and external state "voltage=3.1".
    private fun updateDoorStateFromLockStatus(
        controllerState: ApiSyncDriverBase.ControllerState,
        lockExternalId: String,
        payload: MqttLockStatusDto
    ) {
        val logPrefix = controllerState.logPrefix
        val session = dbFacade.openSessionNoCache()
        try {
            val door = findInControllerAccount(session, controllerState, Door::class.java, lockExternalId)
            if (door == null) {
                logger.info("${logPrefix}updateDoorStateFromLockStatus: door not found for externalId=$lockExternalId")
                return
            }
            val deltas = mutableListOf<DevAspectStateDelta>(
                CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.DOOR_ONLINE)),
                CommActivityStateDelta(CommActivityState.IDLE)
            )
            val batteryState = mapBatteryState(payload)
            if (batteryState != null) {
                deltas.add(BatteryStateDelta(batteryState, EvtBuilder(DbFacade.batteryStateToEvtCode(batteryState))))
            }
            val doorModeType = mapDoorModeType(payload)
            if (doorModeType != null) {
                deltas.add(DoorModeDelta(doorModeType))
            }
            val externalState = buildLockExternalState(payload)
            if (externalState != null) {
                deltas.add(ExternalStateDelta(externalState))
            }
            dbFacade.changeDevAspectState(
                logPrefix, session, door, *deltas.toTypedArray()
            )
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Only the activity aspect changes here; the comm state is left as it is, unlike a gateway
    // status message.
    private fun updateControllerCommActivityState(
        controllerState: ApiSyncDriverBase.ControllerState,
        gatewayExternalId: String,
        commActivityState: CommActivityState
    ) {
        val logPrefix = controllerState.logPrefix
        val session = dbFacade.openSessionNoCache()
        try {
            val gateway = findInControllerAccount(session, controllerState, Controller::class.java, gatewayExternalId)
            if (gateway == null) {
                logger.info("${logPrefix}updateControllerCommActivityState: controller not found for externalId=$gatewayExternalId")
                return
            }
            dbFacade.changeDevAspectState(
                logPrefix, session, gateway,
                CommActivityStateDelta(commActivityState)
            )
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Only the door's activity aspect changes; battery, mode and comm state are left as they are.
    private fun updateDoorCommActivityState(
        controllerState: ApiSyncDriverBase.ControllerState,
        lockExternalId: String,
        commActivityState: CommActivityState
    ) {
        val logPrefix = controllerState.logPrefix
        val session = dbFacade.openSessionNoCache()
        try {
            val door = findInControllerAccount(session, controllerState, Door::class.java, lockExternalId)
            if (door == null) {
                logger.info("${logPrefix}updateDoorCommActivityState: door not found for externalId=$lockExternalId")
                return
            }
            dbFacade.changeDevAspectState(
                logPrefix, session, door,
                CommActivityStateDelta(commActivityState)
            )
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Exhaustive over BatteryStatus; null and V0 add no battery delta, so the door keeps its
    // current battery state.
    private fun mapBatteryState(payload: MqttLockStatusDto): BatteryState? =
        when (payload.batteryStatus) {
            null, BatteryStatus.V0 -> null
            BatteryStatus.V1 -> BatteryState.BATTERY_OK
            BatteryStatus.V2 -> BatteryState.BATTERY_LOW
            BatteryStatus.V3 -> BatteryState.BATTERY_FAIL
        }

    /**
     * Maps the lock status flags to a door mode. Emergency and individual lockdown/passage
     * take precedence over lockout and passage flags; null when none of the mode flags
     * are present.
     */
    private fun mapDoorModeType(payload: MqttLockStatusDto): DoorModeType? = when {
        // Example: emergencyPassage and lockoutState both true give
        // EMERGENCY_STATIC_STATE_UNLOCKED, because the earlier branch wins.
        payload.emergencyLockdown == true ->
            DoorModeType.EMERGENCY_STATIC_STATE_LOCKED
        payload.emergencyPassage == true ->
            DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED
        payload.individualLockdown == true ->
            DoorModeType.EMERGENCY_STATIC_STATE_LOCKED
        payload.lockoutState == true ->
            DoorModeType.STATIC_STATE_LOCKED
        payload.individualPassage == true ||
            payload.unlockedPassageModeDeadboltUnlock == true ||
            payload.unlockedPassageModeLockOpen == true ||
            payload.unlockedPassageModeAccessSchedule == true ||
            payload.unlockedManualPassageMode == true ||
            payload.unlockedRemotePassageMode == true ||
            payload.unlockedPassageModeAccessFManager == true ->
            DoorModeType.STATIC_STATE_UNLOCKED
        // Reached when no flag is true; CARD_ONLY needs at least one of these five flags present
        // as false. Example: a payload whose only flag is unlockedManualPassageMode=false maps to
        // null, so no door mode delta is added.
        listOf(
            payload.emergencyLockdown,
            payload.emergencyPassage,
            payload.individualLockdown,
            payload.individualPassage,
            payload.lockoutState
        ).any { it != null } -> DoorModeType.CARD_ONLY
        else -> null
    }

    // Joins the available parts with ";". Example: voltage "3.1" and LockFunction.V1 give
    // "voltage=3.1;lockFunction=ResidenceLock"; a blank voltage with an unnamed lock function
    // gives null and no external state delta.
    private fun buildLockExternalState(payload: MqttLockStatusDto): String? {
        val parts = mutableListOf<String>()
        payload.voltage?.takeIf { it.isNotBlank() }?.let { parts.add("voltage=$it") }
        mapLockFunctionName(payload.lockFunction)?.let { parts.add("lockFunction=$it") }
        return if (parts.isEmpty()) null else parts.joinToString(";")
    }

    // Only V0, V1 and V2 have names; any other value or null gives null, and
    // buildLockExternalState then leaves the lockFunction part out.
    private fun mapLockFunctionName(lockFunction: LockFunction?): String? = when (lockFunction) {
        LockFunction.V0 -> "EntryLock"
        LockFunction.V1 -> "ResidenceLock"
        LockFunction.V2 -> "PrivacyLock"
        else -> null
    }

    /**
     * Map an ePlex audit-type integer to a Z9 [EvtCode]. Returns
     * [EvtCode.EXTERNAL] when the audit type has no specific Z9 analog, so the
     * raw protocol code stays visible via the external event code text.
     */
    private fun auditTypeToEvtCode(auditType: Int?): EvtCode = when (auditType) {
        // Example: AUDIT_OPEN_CREDENTIAL_ONLY (26) maps to DOOR_ACCESS_GRANTED and
        // AUDIT_INVALID_PIN (18) to DOOR_ACCESS_DENIED; a null audit type falls to else and gives
        // EXTERNAL. Both remote unlock variants, plain and wireless, map to MOMENTARY_UNLOCK.
        AUDIT_REMOTE_UNLOCK -> EvtCode.MOMENTARY_UNLOCK
        AUDIT_TIMED_UNLOCK -> EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
        AUDIT_OPEN_PIN_ONLY, AUDIT_OPEN_CREDENTIAL_ONLY,
        AUDIT_OPEN_PIN_AND_CREDENTIAL -> EvtCode.DOOR_ACCESS_GRANTED
        AUDIT_WIRELESS_REMOTE_UNLOCK -> EvtCode.MOMENTARY_UNLOCK
        AUDIT_OPENED_FROM_INSIDE -> EvtCode.EXIT_REQUESTED
        AUDIT_FAILED_ATTEMPT_PENALTY,
        AUDIT_INVALID_PIN, AUDIT_INVALID_CREDENTIAL,
        AUDIT_ACCESS_OUT_OF_SCHEDULE,
        AUDIT_ACCESS_BLOCKED_BY_LOCKDOWN -> EvtCode.DOOR_ACCESS_DENIED
        // The battery audits follow the same three levels as mapBatteryState: connected is OK, the
        // low warning is LOW and the low-voltage shutdown is FAIL.
        AUDIT_BATTERY_CONNECTED -> EvtCode.BATTERY_OK
        AUDIT_START_LOW_BATTERY_WARNING -> EvtCode.BATTERY_LOW
        AUDIT_LOW_VOLTAGE_SHUTDOWN -> EvtCode.BATTERY_FAIL
        AUDIT_CLOCK_POWER_FAILURE,
        AUDIT_CREDENTIAL_DEVICE_ERROR,
        AUDIT_CLOCK_DEVICE_ERROR,
        AUDIT_DST_START,
        AUDIT_DST_END,
        AUDIT_SET_TAMPER_LIMIT,
        AUDIT_SET_TAMPER_PENALTY -> EvtCode.EXTERNAL
        AUDIT_KEY_OVERRIDE_DETECTED -> EvtCode.KEY_OVERRIDE
        AUDIT_LATCH_HOLDBACK_WITH_KEY_OVERRIDE,
        AUDIT_LATCH_HOLDBACK_END_WITH_KEY_OVERRIDE,
        AUDIT_SWINGBOLT_MOVEMENT_WITH_KEY_OVERRIDE,
        AUDIT_LATCH_HOLDBACK_ENGAGED_DISENGAGED_TIMEOUT -> EvtCode.EXTERNAL
        // Latch holdback engaged and disengaged are reported as unlock and lock, while enabled and
        // disabled further down are door mode changes.
        AUDIT_LATCH_HOLDBACK_ENGAGED -> EvtCode.DOOR_UNLOCKED
        AUDIT_LATCH_HOLDBACK_DISENGAGED -> EvtCode.DOOR_LOCKED
        AUDIT_SWINGBOLT_ENGAGED_RETRACT_TIMEOUT,
        AUDIT_SWINGBOLT_ENGAGED_RETRACT -> EvtCode.EXTERNAL
        AUDIT_LATCH_HOLDBACK_ENABLED -> EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
        AUDIT_LATCH_HOLDBACK_DISABLED -> EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
        AUDIT_ZAC_ENTERED,
        AUDIT_ZAC_ACCEPTED,
        AUDIT_ZAC_REJECTED -> EvtCode.EXTERNAL
        AUDIT_DOOR_AJAR -> EvtCode.DOOR_HELD
        AUDIT_DOOR_FORCED -> EvtCode.DOOR_FORCED
        AUDIT_DOOR_SECURE -> EvtCode.DOOR_NOT_FORCED
        AUDIT_DEADBOLT_PROJECTED -> EvtCode.DEADBOLT_ACTIVE
        AUDIT_DEADBOLT_REMOVED -> EvtCode.DEADBOLT_INACTIVE
        AUDIT_UNLOCK_ENABLED -> EvtCode.DOOR_UNLOCKED
        AUDIT_UNLOCK_DISABLED, AUDIT_LOCKED_BY_USER -> EvtCode.DOOR_LOCKED
        AUDIT_PRIVACY_ENABLED -> EvtCode.DOOR_LOCAL_PRIVACY
        AUDIT_PRIVACY_DISABLED -> EvtCode.DOOR_LOCAL_NOT_PRIVACY
        // Passage-mode starts map to DOOR_MODE_STATIC_STATE_UNLOCKED and their ends to
        // DOOR_LOCAL_ACCESS_CONTROLLED; onMqttAudit also gives these audit types
        // EvtSubCode.EXTERNAL.
        AUDIT_AUTOMATIC_PASSAGE_MODE_START,
        AUDIT_MANUALLY_ENABLE_PASSAGE,
        AUDIT_PRIVILEGED_USER_PASSAGE_MODE,
        AUDIT_WIRELESS_LOCKDOWN_PASSAGE,
        AUDIT_WIRELESS_INDIVIDUAL_PASSAGE,
        AUDIT_KEYPAD_LOCKDOWN_PASSAGE,
        AUDIT_PASSAGE_ENABLED_BY_THUMBTURN -> EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
        AUDIT_AUTOMATIC_PASSAGE_MODE_END,
        AUDIT_DISABLE_PASSAGE_MODE,
        AUDIT_PASSAGE_DISABLED_BY_THUMBTURN -> EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
        AUDIT_ENABLE_LOCKOUT_MODE,
        AUDIT_ENABLE_RESIDENT_LOCKOUT_MODE -> EvtCode.DOOR_MODE_STATIC_STATE_LOCKED
        // Lockdowns map to emergency locked; their cancels join the access-controlled group that
        // follows.
        AUDIT_WIRELESS_LOCKDOWN,
        AUDIT_WIRELESS_INDIVIDUAL_LOCKDOWN,
        AUDIT_KEYPAD_LOCKDOWN -> EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED
        AUDIT_DISABLE_LOCKOUT_MODE,
        AUDIT_WIRELESS_CANCEL_LOCKDOWN,
        AUDIT_WIRELESS_CANCEL_INDIVIDUAL,
        AUDIT_KEYPAD_LOCKDOWN_CANCEL,
        AUDIT_DISABLE_RESIDENT_LOCKOUT_MODE -> EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
        AUDIT_HOLIDAY_START -> EvtCode.HOL_ACTIVE
        AUDIT_HOLIDAY_END -> EvtCode.HOL_INACTIVE
        // Administrative and configuration audits keep EXTERNAL here; onMqttAudit may still report
        // them as granted or denied when the payload carries credential fields.
        AUDIT_START_MANUAL_PROGRAMMING,
        AUDIT_END_MANUAL_PROGRAMMING,
        AUDIT_START_COMMUNICATIONS,
        AUDIT_END_COMMUNICATIONS,
        AUDIT_AUDITS_DOWNLOADED,
        AUDIT_SET_DATE,
        AUDIT_SET_TIME,
        AUDIT_ENABLE_ACCESS_USER,
        AUDIT_DISABLE_ACCESS_USER,
        AUDIT_ENABLE_MUNIT_USER,
        AUDIT_DISABLE_MUNIT_USER,
        AUDIT_ENABLE_SERVICE_USER,
        AUDIT_DISABLE_SERVICE_USER,
        AUDIT_ENABLE_GUEST,
        AUDIT_DISABLE_GUEST,
        AUDIT_ENABLE_ALL_USERS,
        AUDIT_DISABLE_ALL_USERS,
        AUDIT_DELETE_ALL_USERS,
        AUDIT_SET_UNLOCK_TIME,
        AUDIT_RESET_DEFAULTS,
        AUDIT_MANUAL_DIAGNOSTIC,
        AUDIT_SET_PASSAGE_MODE_DURATION,
        AUDIT_MASTER_PIN_CHANGED,
        AUDIT_ENABLE_MANAGER,
        AUDIT_DISABLE_MANAGER,
        AUDIT_THUMBTURN_PRESENT,
        AUDIT_THUMBTURN_NOT_PRESENT,
        AUDIT_LOCK_FUNCTION_ENTRY_LOCK,
        AUDIT_LOCK_FUNCTION_FRONT_DOOR_LOCK,
        AUDIT_LOCK_FUNCTION_RESIDENCE,
        AUDIT_LOCK_FUNCTION_PRIVACY,
        AUDIT_LOCK_FUNCTION_LATCH_HOLDBACK,
        AUDIT_LOCK_FUNCTION_SWINGBOLT,
        AUDIT_BOOTLOADER_ENTRY -> EvtCode.EXTERNAL
        AUDIT_HARD_RESET -> EvtCode.LOCK_STARTUP
        AUDIT_RF_BOARD_DETECTED,
        AUDIT_RF_BOARD_NOT_DETECTED -> EvtCode.EXTERNAL
        AUDIT_CONNECTED_TO_NETWORK -> EvtCode.DOOR_ONLINE
        AUDIT_PROGRAMMING,
        AUDIT_REPROGRAMMING,
        AUDIT_WIRELESS_DIAGNOSTICS,
        AUDIT_CLOCK_UPDATED,
        AUDIT_STATUS,
        AUDIT_AUDIT,
        AUDIT_REMOTE_COMMAND_FAILED -> EvtCode.EXTERNAL
        AUDIT_WIRELESS_PROGRAMMING_DONE -> EvtCode.SOFTWARE_UPDATE
        AUDIT_WIRELESS_PROGRAMMING_FAILED -> EvtCode.SOFTWARE_UPDATE_FAILED
        AUDIT_AUDIT_USER_HAS_NO_CREDENTIAL,
        AUDIT_LOCKDOWN_NOT_SUPPORTED,
        AUDIT_FILE_OPEN_FAIL,
        AUDIT_FILE_CLOSE_FAIL,
        AUDIT_FILE_HEADER_WRITE_FAIL,
        AUDIT_FILE_RECORD_WRITE_FAIL,
        AUDIT_FILE_ADD_USER_FAIL,
        AUDIT_FILE_DELETE_USER_FAIL,
        AUDIT_UNKNOWN_COMMAND,
        AUDIT_INVALID_LRC,
        AUDIT_TEMP_CREDENTIAL_CANCELLED,
        AUDIT_TEMP_CREDENTIAL_CANCEL_FAIL,
        AUDIT_AUDIT_NUMBER_UPDATED -> EvtCode.EXTERNAL
        else -> EvtCode.EXTERNAL
    }

    // Turns one audit message into one door event inside a single transaction: it finds the door,
    // then picks the event code, sub-code, external code text, modifiers, credential and timestamp
    // before saving. The lock id comes from the topic first and the payload second, the reverse of
    // lock status messages. The session is closed on every path, including door not found.
    private fun onMqttAudit(
        controllerState: ApiSyncDriverBase.ControllerState,
        topic: DormakabaEPlexParsedTopic,
        payload: MqttAuditDto
    ) {
        val lockExternalId = topic.lockId ?: payload.lockId
        if (lockExternalId == null) {
            logger.info("${controllerState.logPrefix}onMqttAudit: missing lockId")
            return
        }
        val session = dbFacade.openSessionNoCache()
        try {
            // The event is saved inside this transaction and committed with flushAndCommit at the
            // end.
            DbFacade.beginTransactionIfNotActive(session)
            val door = findInControllerAccount(session, controllerState, Door::class.java, lockExternalId)
            if (door == null) {
                logger.info("${controllerState.logPrefix}onMqttAudit: door not found for lockId=$lockExternalId")
                return
            }
            val auditType = payload.event
            val resolvedEvtCode = auditTypeToEvtCode(auditType)
            // For unmapped audit types, fall back to granted/denied disposition based
            // on whether the audit record describes an access evaluation.
            val evtCode: EvtCode = if (resolvedEvtCode != EvtCode.EXTERNAL) {
                resolvedEvtCode
            } else if (payload.invalidCredential == true) {
                EvtCode.DOOR_ACCESS_DENIED
            } else if (payload.credentialId != null) {
                EvtCode.DOOR_ACCESS_GRANTED
            } else {
                EvtCode.EXTERNAL
            }
            // Sub-codes exist only for the denial reasons and the door-mode audits; every other
            // audit type gets a builder without a sub-code.
            val auditEvtSubCode: EvtSubCode? = when (auditType) {
                AUDIT_FAILED_ATTEMPT_PENALTY ->
                    EvtSubCode.ACCESS_DENIED_TOO_MANY_CONSECUTIVE_ACCESS_DENIEDS
                // Unknown credential sub-variants
                AUDIT_INVALID_PIN ->
                    EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN
                AUDIT_INVALID_CREDENTIAL ->
                    EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM
                AUDIT_ACCESS_OUT_OF_SCHEDULE ->
                    EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED
                AUDIT_ACCESS_BLOCKED_BY_LOCKDOWN ->
                    EvtSubCode.ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED
                // Door-mode audits carry the raw protocol name in the external sub-code text.
                AUDIT_AUTOMATIC_PASSAGE_MODE_START,
                AUDIT_MANUALLY_ENABLE_PASSAGE,
                AUDIT_PRIVILEGED_USER_PASSAGE_MODE,
                AUDIT_WIRELESS_LOCKDOWN_PASSAGE,
                AUDIT_WIRELESS_INDIVIDUAL_PASSAGE,
                AUDIT_KEYPAD_LOCKDOWN_PASSAGE,
                AUDIT_PASSAGE_ENABLED_BY_THUMBTURN,
                AUDIT_AUTOMATIC_PASSAGE_MODE_END,
                AUDIT_DISABLE_PASSAGE_MODE,
                AUDIT_PASSAGE_DISABLED_BY_THUMBTURN,
                AUDIT_ENABLE_LOCKOUT_MODE,
                AUDIT_WIRELESS_LOCKDOWN,
                AUDIT_WIRELESS_INDIVIDUAL_LOCKDOWN,
                AUDIT_KEYPAD_LOCKDOWN,
                AUDIT_ENABLE_RESIDENT_LOCKOUT_MODE,
                AUDIT_DISABLE_LOCKOUT_MODE,
                AUDIT_WIRELESS_CANCEL_LOCKDOWN,
                AUDIT_WIRELESS_CANCEL_INDIVIDUAL,
                AUDIT_KEYPAD_LOCKDOWN_CANCEL,
                AUDIT_DISABLE_RESIDENT_LOCKOUT_MODE,
                AUDIT_LOCKED_BY_USER,
                AUDIT_LATCH_HOLDBACK_ENABLED,
                AUDIT_LATCH_HOLDBACK_DISABLED ->
                    EvtSubCode.EXTERNAL
                else -> null
            }
            val evtBuilder = if (auditEvtSubCode != null) {
                // Either way the builder is tied to the door through dev(door).
                EvtBuilder(evtCode, auditEvtSubCode).dev(door)
            } else {
                EvtBuilder(evtCode).dev(door)
            }
            // Set external protocol code for event text display
            if (auditType != null) {
                // The raw audit number is always recorded; its name comes from auditTypeByValue,
                // loaded at connect, and is absent when that load failed or the value is unknown
                // to it.
                evtBuilder.externalEvtCodeId(auditType.toString())
                val auditTypeName = (controllerState.ext as? DormakabaEPlexControllerExt)?.auditTypeByValue?.get(auditType)
                if (auditTypeName != null) {
                    evtBuilder.externalEvtCodeText(auditTypeName)
                    // The ePlex name is used as sub-code text only for the EXTERNAL sub-code.
                    if (auditEvtSubCode == EvtSubCode.EXTERNAL) {
                        evtBuilder.externalSubCodeText(auditTypeName)
                    }
                }
            }
            // Set evtModifier based on how the lock was opened
            when (auditType) {
                // For AUDIT_OPEN_PIN_AND_CREDENTIAL both USED_CARD and USED_PIN are passed to the
                // builder, card first.
                AUDIT_OPEN_PIN_ONLY -> evtBuilder.evtModifier(EvtModifier.USED_PIN)
                AUDIT_OPEN_CREDENTIAL_ONLY -> evtBuilder.evtModifier(EvtModifier.USED_CARD)
                AUDIT_OPEN_PIN_AND_CREDENTIAL -> {
                    evtBuilder.evtModifier(EvtModifier.USED_CARD)
                    evtBuilder.evtModifier(EvtModifier.USED_PIN)
                }
            }
            // Resolve credential → cred + credHolder
            val credId = payload.credentialId
            // Resolution needs a door state from the door driver whose extension maps this
            // credential id to a cred unid. The cred is attached only when its account unid equals
            // the door's account unid, and two null accounts also count as equal. Each failure is
            // logged at debug and the event is saved without a cred.
            if (credId != null) {
                val doorState = doorDriver.findDoorStateByUnid(door.unid)
                val credUnid = (doorState?.ext as? DormakabaEPlexDoorStateExtension)?.credIdToCredUnid?.get(credId)
                if (doorState == null) {
                    logger.debug("${controllerState.logPrefix}onMqttAudit: no door state for doorUnid=${door.unid},"
                            + " cannot resolve credId=$credId")
                } else if (credUnid != null) {
                    val cred = session.get(Cred::class.java, credUnid)
                    if (cred != null && cred.account?.unid == door.account?.unid) {
                        evtBuilder.credAndCredHolder(cred)
                    } else {
                        if (cred == null) {
                            logger.debug("${controllerState.logPrefix}onMqttAudit: cred not found for credUnid=$credUnid (credId=$credId)")
                        } else {
                            logger.debug("${controllerState.logPrefix}onMqttAudit: cred account mismatch for credUnid=$credUnid")
                        }
                    }
                }
            }
            val timeStamp = payload.timeStamp
            // A timestamp that cannot be parsed is logged, and the event is saved without a
            // hardware date from the payload.
            if (!timeStamp.isNullOrBlank()) {
                try {
                    val eventDate = Dates.parseIsoDateTime(timeStamp)
                    evtBuilder.hwAnddbDateTime(DateTime(eventDate))
                } catch (e: Exception) {
                    logger.info("${controllerState.logPrefix}onMqttAudit: unable to parse timestamp $timeStamp: $e")
                }
            }
            // The commit runs whether or not the event was judged a duplicate.
            dbFacade.saveEvtIfNotDuplicate(controllerState.logPrefix, session, evtBuilder)
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Door mode changes on ePlex doors are sent to the lock through the ePlex API;
     * other devices use the base implementation.
     */
    override fun doorModeChange(sessionHolder: SessionHolder, dev: Dev, params: DoorModeDevActionParams) {
        // devType decides the path; a DOOR-typed dev that is not a Door instance is logged and
        // passed to the base implementation.
        if (dev.devType !=  DevType.DOOR) {
            super.doorModeChange(sessionHolder, dev, params)
            return
        }
        val door = dev as? Door
        if (door == null) {
            logger.warn("doorModeChange: dev is not a Door: ${dev.name}")
            super.doorModeChange(sessionHolder, dev, params)
            return
        }
        // Any missing link, whether no door state, no lock id in its extension or no ePlex api,
        // raises DoorOfflineException before a command is sent.
        val doorState = doorDriver.findDoorStateByUnid(door.unid)
            ?: throw DoorOfflineException("ePlex lock not connected yet: ${door.name}")
        val doorExt = doorState.ext as? DormakabaEPlexDoorStateExtension
        val lockExternalId = doorExt?.lockId ?: throw DoorOfflineException("ePlex lock not connected yet: ${door.name}")
        val api = doorState.api as? DormakabaEPlexApi
            ?: throw DoorOfflineException("ePlex lock not connected yet: ${door.name}")

        // Reset to default cancels any lockdown. Emergency modes map to lockdown or
        // emergency passage; explicit Unlocked/Locked modes clear lockdown first and
        // then apply the static command.
        if (params.isResetToDefault) {
            logger.info("${doorState.logPrefix}doorModeChange: reset to default - calling lockCancelLockdown")
            try {
                val result = api.lockCancelLockdown(lockExternalId, CommandBaseDto(1))
                logger.info("${doorState.logPrefix}doorModeChange: lockCancelLockdown result: status=${result.status}, errorCode=${result.errorCode}")
            } catch (e: Exception) {
                logger.error("${doorState.logPrefix}doorModeChange: lockCancelLockdown failed: $e", e)
                throw e
            }
            return
        }
        // Reached only when isResetToDefault is false; a null doorMode returns without sending any
        // command.
        val doorMode = params.doorMode ?: return
        val staticState = doorMode.staticState
        // emergency == true treats a null emergency as false, so a mode with no emergency value
        // takes the non-emergency branches.
        val emergencyDoorMode = doorMode.emergency == true
        when {
            staticState == DoorModeStaticState.UNLOCKED && emergencyDoorMode -> {
                logger.info("${doorState.logPrefix}doorModeChange: emergency unlocked - calling lockEmergencyPassage")
                try {
                    val result = api.lockEmergencyPassage(lockExternalId, CommandBaseDto(1))
                    logger.info("${doorState.logPrefix}doorModeChange: lockEmergencyPassage result: status=${result.status}, errorCode=${result.errorCode}")
                } catch (e: Exception) {
                    logger.error("${doorState.logPrefix}doorModeChange: lockEmergencyPassage failed: $e", e)
                    throw e
                }
            }
            staticState == DoorModeStaticState.LOCKED && emergencyDoorMode -> {
                logger.info("${doorState.logPrefix}doorModeChange: emergency locked - calling lockLockdown")
                try {
                    val result = api.lockLockdown(lockExternalId, CommandBaseDto(1))
                    logger.info("${doorState.logPrefix}doorModeChange: lockLockdown result: status=${result.status}, errorCode=${result.errorCode}")
                } catch (e: Exception) {
                    logger.error("${doorState.logPrefix}doorModeChange: lockLockdown failed: $e", e)
                    throw e
                }
            }
            // Non-emergency LOCKED first cancels any lockdown and then locks; the cancel result is
            // not logged, and a failure in either call is logged as lockLock failed and rethrown,
            // so a failed lock may follow a completed cancel.
            staticState == DoorModeStaticState.LOCKED && !emergencyDoorMode -> {
                logger.info(
                    "${doorState.logPrefix}doorModeChange: static state locked - " +
                        "calling lockCancelLockdown then lockLock"
                )
                try {
                    api.lockCancelLockdown(lockExternalId, CommandBaseDto(1))
                    val result = api.lockLock(lockExternalId, CommandBaseDto(2))
                    logger.info("${doorState.logPrefix}doorModeChange: lockLock result: status=${result.status}, errorCode=${result.errorCode}")
                } catch (e: Exception) {
                    logger.error("${doorState.logPrefix}doorModeChange: lockLock failed: $e", e)
                    throw e
                }
            }
            // Same two-step pattern as LOCKED, with lockUnlock as the second call; a cancel
            // failure is logged as lockUnlock failed.
            staticState == DoorModeStaticState.UNLOCKED && !emergencyDoorMode -> {
                logger.info(
                    "${doorState.logPrefix}doorModeChange: static state unlocked - " +
                        "calling lockCancelLockdown then lockUnlock"
                )
                try {
                    api.lockCancelLockdown(lockExternalId, CommandBaseDto(1))
                    val result = api.lockUnlock(lockExternalId, CommandBaseDto(2))
                    logger.info("${doorState.logPrefix}doorModeChange: lockUnlock result: status=${result.status}, errorCode=${result.errorCode}")
                } catch (e: Exception) {
                    logger.error("${doorState.logPrefix}doorModeChange: lockUnlock failed: $e", e)
                    throw e
                }
            }
            else -> {
                // Reached when staticState is neither LOCKED nor UNLOCKED, for example null.
                logger.debug("${doorState.logPrefix}doorModeChange: non-emergency mode " +
                    "${staticState}, using base implementation")
                super.doorModeChange(sessionHolder, dev, params)
            }
        }
    }

    /**
     * Load auditTypes enum and build the audit-type value to text map on the controller state.
     */
    private fun loadAuditTypes(controllerState: ApiSyncDriverBase.ControllerState) {
        // Called from doConnect after api and ext are assigned; without them it returns quietly.
        val api = controllerState.api as? DormakabaEPlexApi ?: return
        val ext = controllerState.ext as? DormakabaEPlexControllerExt ?: return
        try {
            val auditTypes = api.getAuditTypes()
            // The map is cleared only after the fetch succeeds, so a failed fetch keeps the
            // previous names. A missing name falls back to the value as text, e.g. value 26
            // without a name is stored as "26".
            ext.auditTypeByValue.clear()
            auditTypes.forEach { ext.auditTypeByValue[it.value] = it.name ?: it.value.toString() }
        } catch (e: Exception) {
            logger.warn("${controllerState.logPrefix}loadAuditTypes: ${e.javaClass} $e")
        }
    }

    // Per-controller mode caches every site the API returns; shared mode keeps only sites whose
    // UUID matches an externalId of this account's local Sites. Example: the shared API lists 10
    // sites and 3 match, so only those 3 sites and their gateways and locks are fetched and
    // cached.
    private fun refreshCache(controllerState: ApiSyncDriverBase.ControllerState) {
        val api = controllerState.api as DormakabaEPlexApi
        val cache = controllerState.cache as DormakabaEPlexApiCache
        val allSites = api.listSites()
        val sites = if (usesPerControllerConnection(controllerState)) {
            allSites
        } else {
            val ownedSiteExtIds = loadAccountSiteExternalIds(controllerState)
            allSites.filter { it.id.toString() in ownedSiteExtIds }.also {
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}refreshCache: shared OEM API, ${it.size} of ${allSites.size} sites belong to this account")
                }
            }
        }
        // Sites are stored before gateways and locks are fetched; if a later call throws, the
        // cache holds the new sites alongside the previous gateways and locks.
        cache.updateSites(sites)
        val gateways = mutableListOf<GatewayDto>()
        val locks = mutableListOf<LockDto>()
        // Example: 2 sites with 3 gateways in all cost one listSites, two getSiteGateways and
        // three getGatewayLocks calls.
        for (site in sites) {
            val siteGateways = api.getSiteGateways(site.id)
            gateways.addAll(siteGateways)
            for (gateway in siteGateways) {
                locks.addAll(api.getGatewayLocks(gateway.id))
            }
        }
        cache.updateGateways(gateways)
        cache.updateLocks(locks)
    }

    /**
     * Returns the set of local [Site.externalId] values belonging to the account associated with
     * [controllerState], used to filter the shared OEM API's full site list to only this account's
     * sites.
     */
    private fun loadAccountSiteExternalIds(controllerState: ApiSyncDriverBase.ControllerState): Set<String> {
        val session = dbFacade.openSessionNoCache()
        try {
            // Only the externalId strings are read through the projection, limited to the
            // controller's account by addAccountCriteria.
            val criteria = session.createCriteria(Site::class.java)
                .add(Restrictions.isNotNull(ObjPropertyAuto.Site.externalId.propertyName))
                .setProjection(Projections.property(ObjPropertyAuto.Site.externalId.propertyName))
            DbFacade.addAccountCriteria(controllerState.accountRef, criteria)
            @Suppress("UNCHECKED_CAST")
            return (criteria.list() as List<String>).toSet()
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Import remote sites, gateways, and locks into the local database.
     * Remote entities that already exist (by external ID) are left untouched.
     */
    private fun importRemoteSitesAndDevices(controllerState: ApiSyncDriverBase.ControllerState) {
        // A removed controller is skipped so no new rows are created under it.
        if (controllerState.removed) {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}importRemoteSitesAndDevices: controller removed, skipping")
            }
            return
        }
        val cache = controllerState.cache as? DormakabaEPlexApiCache ?: return
        val session = dbFacade.openSessionNoCache()
        try {
            // Every site, gateway and door created in one sync is saved in this transaction and
            // committed together at the end; routing entries registered before a failure stay in
            // gatewayToControllerStates.
            DbFacade.beginTransactionIfNotActive(session)
            // Loaded in this session because new gateways take it as physicalParent and copy its
            // node.
            val integrationController = session.get(
                Controller::class.java,
                controllerState.controllerUnid
            )
            if (integrationController == null) {
                logger.warn("${controllerState.logPrefix}importRemoteSitesAndDevices: Controller not in database, skipping")
                return
            }
            // Scope imports to this controller's account so child records match the integration controller.
            val account = controllerState.accountRef?.let {
                session.get(Account::class.java, it.unid)
            }
            // Holds every cached site, new or existing, so each gateway can find its Site by the
            // gateway's siteId.
            val siteBySiteId = mutableMapOf<String, Site>()
            for (siteDto in cache.getAllSites()) {
                val siteExternalId = siteDto.id.toString()
                // Looked up by external id within the account, so the same UUID under another
                // account gets its own Site row. Existing sites are left as they are.
                val existingSite = DbFacade.findByExternalIdAndAccount(session, Site::class.java, siteExternalId, account?.unid)
                if (existingSite == null) {
                    val site = Site().apply {
                        created = Date()
                        lastModified = created
                        devPlatform = DevPlatform.DORMAKABA_EPLEX
                        name = "ePlex Site $siteExternalId"
                        externalId = siteExternalId
                        this.account = account
                    }
                    session.save(site)
                    logger.info("${controllerState.logPrefix}importRemoteSitesAndDevices: created ${SiteRef(site)}")
                    siteBySiteId[siteExternalId] = site
                } else {
                    siteBySiteId[siteExternalId] = existingSite
                }
            }
            val gatewayByGatewayId = mutableMapOf<String, Controller>()
            for (gatewayDto in cache.getAllGateways()) {
                val gatewayExternalId = gatewayDto.id.toString()
                val existingGateway = DbFacade.findByExternalIdAndAccount(session, Controller::class.java, gatewayExternalId, account?.unid)
                if (existingGateway == null) {
                    // Null when the gateway's siteId is not among the cached sites; the gateway is
                    // then created with no site.
                    val site = siteBySiteId[gatewayDto.siteId.toString()]
                    val gateway = Controller().apply {
                        created = Date()
                        lastModified = created
                        isEnabled = true
                        devPlatform = DevPlatform.DORMAKABA_EPLEX
                        devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY
                        devUse = DevUse.IO_CONTROLLER_SECONDARY
                        name = "ePlex Gateway ${gatewayDto.number}"
                        externalId = gatewayExternalId
                        // Default gateway config
                        timeZone = DateTimeZone.getDefault().id
                        controllerConfig.language = "en"
                        controllerConfig.devInitiatesConnection = false
                        physicalParent = integrationController
                        node = integrationController.node
                        this.site = site
                        this.account = account
                    }
                    session.save(gateway)
                    logger.info("${controllerState.logPrefix}importRemoteSitesAndDevices: created ${ControllerRef(gateway)}")
                    gatewayByGatewayId[gatewayExternalId] = gateway
                } else {
                    gatewayByGatewayId[gatewayExternalId] = existingGateway
                }
                // Populate the gateway routing table for incoming MQTT messages.
                if (!usesPerControllerConnection(controllerState)) {
                    registerSharedGatewayRoute(gatewayExternalId, controllerState)
                }
            }
            var doorCreated = false
            for (lockDto in cache.getAllLocks()) {
                val lockExternalId = lockDto.id.toString()
                val existingLock = DbFacade.findByExternalIdAndAccount(session, Door::class.java, lockExternalId, account?.unid)
                if (existingLock == null) {
                    // A new lock whose gateway is not in gatewayByGatewayId is skipped; existing
                    // locks are not changed here, e.g. a renamed remote lock keeps its local name.
                    val gateway = gatewayByGatewayId[lockDto.gatewayId.toString()] ?: continue
                    val site = gateway.site
                    val door = Door().apply {
                        created = Date()
                        lastModified = created
                        isEnabled = true
                        devPlatform = DevPlatform.DORMAKABA_EPLEX
                        devMod = DevMod.DOOR_DORMAKABA_EPLEX
                        name = "ePlex Lock ${lockDto.number}"
                        // Name and serial number both come from the lock number, e.g. number 12
                        // gives "ePlex Lock 12" and serial "12".
                        serialNum = lockDto.number.toString()
                        externalId = lockExternalId
                        physicalParent = gateway
                        this.site = site
                        this.account = account
                    }
                    session.save(door)
                    logger.info("${controllerState.logPrefix}importRemoteSitesAndDevices: created ${DoorRef(door)}")
                    doorCreated = true
                }
            }
            DbFacade.flushAndCommit(session)
            // Called after the commit, and only when at least one door was created in this run.
            if (doorCreated) doorDriver.triggerAddDoorStates()
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Map key for an optional account: uses the Account unid when present,
     * otherwise [NO_ACCOUNT_KEY].
     */
    private fun accountKey(controllerState: ApiSyncDriverBase.ControllerState): Int =
        controllerState.accountRef?.unid ?: NO_ACCOUNT_KEY

    /**
     * Register a gateway in the shared-API routing table. A second account entry for
     * the same gateway means two accounts carry the same ePlex site UUID, so a warning
     * is logged to flag it.
     */
    private fun registerSharedGatewayRoute(
        gatewayExternalId: String,
        controllerState: ApiSyncDriverBase.ControllerState
    ) {
        // One entry per account per gateway, so the same account registering again replaces its
        // own entry. Example: accounts 12 and 30 both importing gateway G give a map of size 2,
        // and the warning repeats on every later registration while both remain.
        val accountMap = gatewayToControllerStates.computeIfAbsent(gatewayExternalId) { ConcurrentHashMap() }
        accountMap[accountKey(controllerState)] = controllerState
        if (accountMap.size > 1) {
            logger.warn(
                "${controllerState.logPrefix}registerSharedGatewayRoute: gateway $gatewayExternalId is imported by ${accountMap.size} accounts; " +
                    "check that each ePlex site UUID is assigned to only one account's Site"
            )
        }
    }

    // Called once per successful connect for the log only; a failed lookup is a warning and
    // nothing more.
    private fun logApiVersion(logPrefix: String, api: DormakabaEPlexApi) {
        try {
            val versionJson = api.getVersion()
            logger.info("${logPrefix}ePlex API version: $versionJson")
        } catch (e: Exception) {
            logger.warn("${logPrefix}Unable to query API version: $e")
        }
    }

    /**
     * Start a per-controller MQTT client.
     * Uses the host of the controller's address as the broker host and a
     * per-controller client id derived from the client id base.
     */
    private fun startMqttForController(
        controllerState: ApiSyncDriverBase.ControllerState,
        address: ParsedTunnelableAddress
    ) {
        // Returns without error when the controller state has no ePlex api yet.
        val api = controllerState.api as? DormakabaEPlexApi ?: return
        val driverConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
        // Broker host is the host of the controller address
        val brokerHost = address.host
        if (brokerHost.isBlank()) {
            logger.warn("${controllerState.logPrefix}startMqttForController: no MQTT broker host in the controller address, skipping MQTT -- no events will arrive")
            return
        }
        // The id combines the shared base with the controller unid, so each controller gets its
        // own id from the same base.
        val clientId = DormakabaEPlexMqttClientIds.perController(
            mqttClientIdBase(),
            controllerState.controllerUnid
        )
        // Port and SSL defaults match the shared client: 8883 with SSL on.
        val port = driverConfig.mqttBrokerPort ?: 8883
        val useSsl = driverConfig.mqttUseSsl ?: true
        // Raw-TCP tunnel proxy for the MQTT connection.
        // Resolved before disconnecting the prior client so a misconfigured proxy leaves
        // the existing client (if any) untouched.
        val tunnelProxy =
            try {
                TunnelConnectProxy.forAddress(address, driverConfig.tunnelStreamProxy)
            } catch (e: IllegalStateException) {
                throw CommOfflineReasonException(
                    CommOfflineReason.NETWORK,
                    e.message ?: "tunnel stream proxy not configured",
                    e
                )
            } catch (e: IllegalArgumentException) {
                throw CommOfflineReasonException(
                    CommOfflineReason.NETWORK,
                    e.message ?: "bad tunnel stream proxy setting",
                    e
                )
            }
        // Disconnect any existing client before creating a new one.
        stopMqttForController(controllerState.controllerUnid)
        val mqttClient = DormakabaEPlexMqttClient(
            api = api,
            brokerHost = brokerHost,
            brokerPort = port,
            clientId = clientId,
            callback = MqttCallback(ownerControllerUnid = controllerState.controllerUnid),
            useSsl = useSsl,
            tunnelProxy = tunnelProxy
        )
        // A connect failure propagates out of doConnect after controllerState.api and cache have
        // already been set.
        try {
            mqttClient.connect()
        } catch (e: Exception) {
            // A client dropped here would otherwise keep reconnecting under the same client id.
            mqttClient.shutdown()
            throw e
        }
        // Registered in the map only after connect and subscribe succeed, so doMaintainConnect
        // falls back to the shared client until then.
        mqttClient.subscribe("Gateway/#")
        mqttClientsByControllerUnid[controllerState.controllerUnid] = mqttClient
        logger.info("${controllerState.logPrefix}startMqttForController: connected to MQTT broker at $brokerHost:$port")
    }

    // ConcurrentHashMap.remove hands the client to a single caller, so two concurrent stops do not
    // both disconnect it; with no entry nothing happens.
    private fun stopMqttForController(controllerUnid: Int) {
        mqttClientsByControllerUnid.remove(controllerUnid)?.disconnect()
    }

    companion object {
        /**
         * Passed to the base class constructor as the driver name.
         */
        const val NAME = "Dormakaba ePlex Driver"

        /** Delay before retrying a failed shared-API connection. */
        private const val API_RETRY_INTERVAL_SECONDS = 30

        /** How often to query each gateway for its current time. */
        private val GATEWAY_TIME_SYNC_INTERVAL: Duration = Duration.ofHours(1)

        /** Drift threshold (milliseconds) above which we issue SetDateTime. */
        private const val GATEWAY_TIME_DELTA_THRESHOLD_MS = 5_000L

        // ePlex audit type values
        private const val AUDIT_BATTERY_CONNECTED = 0
        /**
         * Constants here are not in numeric order (8 and 9 follow 16, and 48 to 51 come before
         * 30). Values 57, 85, 110, 119, 128 to 170 and 174 have no constant, so auditTypeToEvtCode
         * sends them to else and EXTERNAL.
         */
        private const val AUDIT_KEY_OVERRIDE_DETECTED = 1
        private const val AUDIT_HARD_RESET = 2
        private const val AUDIT_FAILED_ATTEMPT_PENALTY = 3
        private const val AUDIT_DEADBOLT_PROJECTED = 4
        private const val AUDIT_DEADBOLT_REMOVED = 5
        private const val AUDIT_LOW_VOLTAGE_SHUTDOWN = 6
        private const val AUDIT_START_LOW_BATTERY_WARNING = 7
        private const val AUDIT_AUTOMATIC_PASSAGE_MODE_START = 10
        private const val AUDIT_AUTOMATIC_PASSAGE_MODE_END = 11
        private const val AUDIT_UNLOCK_ENABLED = 12
        private const val AUDIT_UNLOCK_DISABLED = 13
        private const val AUDIT_PRIVACY_ENABLED = 14
        private const val AUDIT_PRIVACY_DISABLED = 15
        private const val AUDIT_REMOTE_UNLOCK = 16
        private const val AUDIT_CLOCK_POWER_FAILURE = 8
        private const val AUDIT_CREDENTIAL_DEVICE_ERROR = 9
        private const val AUDIT_CLOCK_DEVICE_ERROR = 17
        private const val AUDIT_INVALID_PIN = 18
        private const val AUDIT_INVALID_CREDENTIAL = 19
        private const val AUDIT_DST_START = 20
        private const val AUDIT_DST_END = 21
        private const val AUDIT_HOLIDAY_START = 22
        private const val AUDIT_HOLIDAY_END = 23
        private const val AUDIT_TIMED_UNLOCK = 24
        private const val AUDIT_OPEN_PIN_ONLY = 25
        private const val AUDIT_OPEN_CREDENTIAL_ONLY = 26
        private const val AUDIT_OPEN_PIN_AND_CREDENTIAL = 27
        private const val AUDIT_LOCKED_BY_USER = 28
        private const val AUDIT_ACCESS_OUT_OF_SCHEDULE = 29
        private const val AUDIT_MANUALLY_ENABLE_PASSAGE = 48
        private const val AUDIT_DISABLE_PASSAGE_MODE = 49
        private const val AUDIT_ENABLE_LOCKOUT_MODE = 50
        private const val AUDIT_DISABLE_LOCKOUT_MODE = 51
        private const val AUDIT_START_MANUAL_PROGRAMMING = 30
        private const val AUDIT_END_MANUAL_PROGRAMMING = 31
        private const val AUDIT_START_COMMUNICATIONS = 32
        private const val AUDIT_END_COMMUNICATIONS = 33
        private const val AUDIT_AUDITS_DOWNLOADED = 34
        private const val AUDIT_SET_DATE = 35
        private const val AUDIT_SET_TIME = 36
        private const val AUDIT_ENABLE_ACCESS_USER = 37
        private const val AUDIT_DISABLE_ACCESS_USER = 38
        private const val AUDIT_ENABLE_MUNIT_USER = 39
        private const val AUDIT_DISABLE_MUNIT_USER = 40
        private const val AUDIT_ENABLE_SERVICE_USER = 41
        private const val AUDIT_DISABLE_SERVICE_USER = 42
        private const val AUDIT_ENABLE_GUEST = 43
        private const val AUDIT_DISABLE_GUEST = 44
        private const val AUDIT_ENABLE_ALL_USERS = 45
        private const val AUDIT_DISABLE_ALL_USERS = 46
        private const val AUDIT_DELETE_ALL_USERS = 47
        private const val AUDIT_SET_UNLOCK_TIME = 52
        private const val AUDIT_SET_TAMPER_LIMIT = 53
        private const val AUDIT_SET_TAMPER_PENALTY = 54
        private const val AUDIT_RESET_DEFAULTS = 55
        private const val AUDIT_MANUAL_DIAGNOSTIC = 56
        private const val AUDIT_SET_PASSAGE_MODE_DURATION = 58
        private const val AUDIT_MASTER_PIN_CHANGED = 59
        private const val AUDIT_ENABLE_MANAGER = 60
        private const val AUDIT_DISABLE_MANAGER = 61
        private const val AUDIT_THUMBTURN_PRESENT = 62
        private const val AUDIT_THUMBTURN_NOT_PRESENT = 63
        private const val AUDIT_LOCK_FUNCTION_ENTRY_LOCK = 64
        private const val AUDIT_LOCK_FUNCTION_FRONT_DOOR_LOCK = 65
        private const val AUDIT_LOCK_FUNCTION_RESIDENCE = 66
        private const val AUDIT_LOCK_FUNCTION_PRIVACY = 67
        private const val AUDIT_BOOTLOADER_ENTRY = 68
        private const val AUDIT_PRIVILEGED_USER_PASSAGE_MODE = 69
        private const val AUDIT_LATCH_HOLDBACK_WITH_KEY_OVERRIDE = 70
        private const val AUDIT_LATCH_HOLDBACK_END_WITH_KEY_OVERRIDE = 71
        private const val AUDIT_SWINGBOLT_MOVEMENT_WITH_KEY_OVERRIDE = 72
        private const val AUDIT_LATCH_HOLDBACK_ENGAGED_DISENGAGED_TIMEOUT = 73
        private const val AUDIT_LATCH_HOLDBACK_ENGAGED = 74
        private const val AUDIT_LATCH_HOLDBACK_DISENGAGED = 75
        private const val AUDIT_SWINGBOLT_ENGAGED_RETRACT_TIMEOUT = 76
        private const val AUDIT_SWINGBOLT_ENGAGED_RETRACT = 77
        private const val AUDIT_LATCH_HOLDBACK_ENABLED = 78
        private const val AUDIT_LATCH_HOLDBACK_DISABLED = 79
        private const val AUDIT_LOCK_FUNCTION_LATCH_HOLDBACK = 80
        private const val AUDIT_LOCK_FUNCTION_SWINGBOLT = 81
        private const val AUDIT_ZAC_ENTERED = 82
        private const val AUDIT_ZAC_ACCEPTED = 83
        private const val AUDIT_ZAC_REJECTED = 84
        private const val AUDIT_WIRELESS_LOCKDOWN = 86
        private const val AUDIT_WIRELESS_LOCKDOWN_PASSAGE = 87
        private const val AUDIT_WIRELESS_CANCEL_LOCKDOWN = 88
        private const val AUDIT_WIRELESS_INDIVIDUAL_PASSAGE = 89
        private const val AUDIT_WIRELESS_INDIVIDUAL_LOCKDOWN = 90
        private const val AUDIT_WIRELESS_CANCEL_INDIVIDUAL = 91
        private const val AUDIT_RF_BOARD_DETECTED = 92
        private const val AUDIT_RF_BOARD_NOT_DETECTED = 93
        private const val AUDIT_CONNECTED_TO_NETWORK = 94
        private const val AUDIT_PROGRAMMING = 95
        private const val AUDIT_REPROGRAMMING = 96
        private const val AUDIT_WIRELESS_DIAGNOSTICS = 97
        private const val AUDIT_WIRELESS_REMOTE_UNLOCK = 98
        private const val AUDIT_CLOCK_UPDATED = 99
        private const val AUDIT_STATUS = 100
        private const val AUDIT_AUDIT = 101
        private const val AUDIT_REMOTE_COMMAND_FAILED = 102
        private const val AUDIT_KEYPAD_LOCKDOWN_CANCEL = 103
        private const val AUDIT_KEYPAD_LOCKDOWN = 104
        private const val AUDIT_KEYPAD_LOCKDOWN_PASSAGE = 105
        private const val AUDIT_WIRELESS_PROGRAMMING_DONE = 106
        private const val AUDIT_WIRELESS_PROGRAMMING_FAILED = 107
        private const val AUDIT_AUDIT_USER_HAS_NO_CREDENTIAL = 108
        private const val AUDIT_LOCKDOWN_NOT_SUPPORTED = 109
        private const val AUDIT_FILE_OPEN_FAIL = 111
        private const val AUDIT_FILE_CLOSE_FAIL = 112
        private const val AUDIT_FILE_HEADER_WRITE_FAIL = 113
        private const val AUDIT_FILE_RECORD_WRITE_FAIL = 114
        private const val AUDIT_FILE_ADD_USER_FAIL = 115
        private const val AUDIT_FILE_DELETE_USER_FAIL = 116
        private const val AUDIT_UNKNOWN_COMMAND = 117
        private const val AUDIT_INVALID_LRC = 118
        private const val AUDIT_OPENED_FROM_INSIDE = 120
        private const val AUDIT_PASSAGE_ENABLED_BY_THUMBTURN = 121
        private const val AUDIT_PASSAGE_DISABLED_BY_THUMBTURN = 122
        private const val AUDIT_ENABLE_RESIDENT_LOCKOUT_MODE = 123
        private const val AUDIT_DISABLE_RESIDENT_LOCKOUT_MODE = 124
        private const val AUDIT_DOOR_AJAR = 125
        private const val AUDIT_DOOR_FORCED = 126
        private const val AUDIT_DOOR_SECURE = 127
        private const val AUDIT_TEMP_CREDENTIAL_CANCELLED = 171
        private const val AUDIT_TEMP_CREDENTIAL_CANCEL_FAIL = 172
        private const val AUDIT_AUDIT_NUMBER_UPDATED = 173
        private const val AUDIT_ACCESS_BLOCKED_BY_LOCKDOWN = 175

        /**
         * Key for controllers without an account; they all share it, so for one gateway only the
         * most recently registered account-less controller state is kept.
         */
        private const val NO_ACCOUNT_KEY = -1
    }
}
