/*
 * Maintains one MQTT 5 connection to an E-Plex broker, optionally through a tunnel gateway proxy,
 * and turns incoming publishes into typed callback events. connect() builds fresh options and a
 * fresh Paho client on each call, and a failure or lost connection leads to scheduleReconnect().
 * That queues attemptReconnect() on a single daemon thread with a growing delay. Every successful
 * connect resets the backoff and replays the remembered topic-to-QoS map, because clean start
 * leaves no session on the broker. Incoming payloads go first to onRawMessage and then through the
 * topic parser to one typed callback. disconnect() sets a shutdown flag that blocks all later
 * connects and reconnects.
 */
package z9.drivers.dormakaba.eplex.mqtt

import com.fasterxml.jackson.core.type.TypeReference

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties

import z9.drivers.apisync.TunnelConnectProxy
import z9.drivers.apisync.TunnelSocketFactory
import z9.drivers.apisync.TunnelSslSocketFactory
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.om.DormakabaEPlexApiJson

/**
 * Shared by all client instances at file level and named after the client class; internal
 * visibility keeps it within the module.
 */
internal val logger: Logger = LogManager.getLogger(DormakabaEPlexMqttClient::class.java)

/**
 * Paho MQTT 5 client with auto reconnection, connection state, and topic-scoped
 * subscriptions.
 *
 * Connects with clean start and in-memory persistence, over TLS when [useSsl] is set.
 *
 * Reconnection: exponential backoff. Subscriptions survive reconnection via
 * [resubscribeAll].
 */
class DormakabaEPlexMqttClient(
    private val api: DormakabaEPlexApi,
    private val brokerHost: String,
    private val brokerPort: Int = 8883,
    private val clientId: String,
    private val callback: DormakabaEPlexMqttClientCallback,
    private val subject: String = "CN=E-Plex MQTT Client",
    private val useSsl: Boolean = true,
    private val disableHostnameVerification: Boolean = false,
    private val autoReconnect: Boolean = true,
    private val initialReconnectDelayMs: Long = 1000L,
    private val maxReconnectDelayMs: Long = 60000L,
    private val reconnectBackoffMultiplier: Double = 2.0,
    /**
     * Optional tunnel gateway proxy. When set, the MQTT TCP socket is wrapped so that
     * it's routed through a CONNECT proxy exposed by the tunnel gateway. When null,
     * MQTT connects directly to [brokerHost]:[brokerPort].
     */
    private val tunnelProxy: TunnelConnectProxy? = null,
) {
    private val logPrefix = "[$clientId] "
    // Its mapper deserializes every typed payload in handleParsedMessage.
    private val apiJson = DormakabaEPlexApiJson
    private val brokerUrl: String = if (useSsl) "ssl://$brokerHost:$brokerPort" else "tcp://$brokerHost:$brokerPort"

    // Holds only a client whose connect() succeeded, so a connection attempt in progress never
    // shows as connected here.
    @Volatile private var client: MqttClient? = null
    // Changed only through setConnectionState so that listeners hear each real transition once.
    @Volatile var connectionState: MqttConnectionState = MqttConnectionState.DISCONNECTED
        private set

    // Remembers every requested topic with its QoS, connected or not, and is the source replayed
    // by resubscribeAll; the concurrent map lets that replay iterate while other threads subscribe
    // or unsubscribe.
    private val subscriptions = ConcurrentHashMap<String, Int>()

    // A single daemon thread runs reconnect attempts one at a time and does not keep the JVM
    // alive.
    private val reconnectScheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "mqtt-reconnect-$clientId").apply { isDaemon = true }
    }
    // Non-null while an attempt is queued; read and written only under this object's lock, which
    // acts as the "already scheduled" guard.
    private var reconnectFuture: ScheduledFuture<*>? = null
    // Delay for the next scheduled attempt; grown by scheduleReconnect and reset to the initial
    // value by onConnected.
    private val currentReconnectDelayMs = AtomicLong(initialReconnectDelayMs)

    private val reconnectAttempts = AtomicInteger(0)
    private val shutdownRequested = AtomicBoolean(false)
    private val lastConnectedTimeMs = AtomicLong(0)
    private val lastDisconnectedTimeMs = AtomicLong(0)

    fun getReconnectAttempts(): Int = reconnectAttempts.get()
    fun getLastConnectedTimeMs(): Long = lastConnectedTimeMs.get()
    fun getLastDisconnectedTimeMs(): Long = lastDisconnectedTimeMs.get()
    // Asks Paho directly, so it can differ briefly from connectionState, for example before the
    // disconnected callback has run.
    fun isConnected(): Boolean = client?.isConnected ?: false

    // Shares its monitor with the synchronized blocks in scheduleReconnect, attemptReconnect and
    // cancelReconnect, so a reconnect thread and a caller thread cannot build two clients at once.
    // On failure it schedules a retry when allowed, then rethrows.
    @Synchronized
    fun connect() {
        val currentClient = client
        if (currentClient != null && currentClient.isConnected) return

        // Once disconnect() has set this flag, nothing shown clears it, so every later connect
        // returns here.
        if (shutdownRequested.get()) {
            logger.info("${logPrefix}connect: shutdown requested, not connecting")
            return
        }

        setConnectionState(MqttConnectionState.CONNECTING)
        logger.info(
            "${logPrefix}connect: brokerUrl=$brokerUrl" +
                (tunnelProxy?.let { " through tunnel gateway ${it.gatewayId} at ${it.proxyHost}:${it.proxyPort}" } ?: "")
        )

        // Clean start means the broker keeps no subscriptions between sessions, which is why
        // onConnected replays them; Paho reads both timeouts in seconds.
        val options = MqttConnectionOptions().apply {
            isCleanStart = true
            connectionTimeout = 30
            keepAliveInterval = 60
            // Reconnection is managed by scheduleReconnect() rather than Paho's
            // automatic reconnect.
            if (useSsl) {
                // A new base factory is built on every connect call, so each attempt uses the
                // current result of the SSL helper.
                val baseFactory = DormakabaEPlexMqttSslUtil.createSocketFactory(api, subject, disableHostnameVerification)
                socketFactory = if (tunnelProxy != null) {
                    // Layer TLS on top of the TCP CONNECT tunnel so MQTTS works through
                    // the gateway's proxy at `tunnelProxy.proxyHost`:`tunnelProxy.proxyPort`.
                    TunnelSslSocketFactory(tunnelProxy, baseFactory)
                } else {
                    baseFactory
                }
            } else if (tunnelProxy != null) {
                // Without TLS, the plain TCP socket still goes through the gateway's CONNECT proxy
                // when one is configured.
                socketFactory = TunnelSocketFactory(tunnelProxy)
            }
        }

        var newClient: MqttClient? = null
        try {
            // A client whose connection was lost is released before its replacement
            runCatching { currentClient?.close() }
            newClient = MqttClient(brokerUrl, clientId, MemoryPersistence())
            newClient.setCallback(object : MqttCallback {
                override fun mqttErrorOccurred(exception: MqttException) {
                    logger.warn("${logPrefix}mqtt error: ${exception.message}")
                }

                override fun connectComplete(reconnect: Boolean, serverURI: String) = Unit

                override fun authPacketArrived(reasonCode: Int, properties: MqttProperties) = Unit

                override fun disconnected(disconnectResponse: MqttDisconnectResponse) {
                    // Paho may report a disconnect without an exception, so a generic one is made
                    // to keep onConnectionLost's input non-null.
                    onConnectionLost(disconnectResponse.exception ?: Exception("MQTT disconnected"))
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    val payload = message.payload.decodeToString()
                    // Pass raw message first so callers can observe every publish even when
                    // the topic is unknown or the payload fails typed deserialization.
                    try {
                        callback.onRawMessage(topic, payload)
                    } catch (e: Exception) {
                        logger.warn("${logPrefix}messageArrived: onRawMessage threw for topic $topic: ${e::class.java.simpleName}: ${e.message}")
                    }
                    // Typed dispatch; failures are logged so they never reach the Paho
                    // dispatch thread.
                    try {
                        handleParsedMessage(topic, payload)
                    } catch (e: Exception) {
                        logger.warn("${logPrefix}messageArrived: handleParsedMessage threw for topic $topic: ${e::class.java.simpleName}: ${e.message}")
                    }
                }

                override fun deliveryComplete(token: IMqttToken) {
                    logger.debug("${logPrefix}delivery complete: $token")
                }
            })
            newClient.connect(options)
            // Assigned only after connect succeeds, so a failed attempt leaves the field as it
            // was.
            client = newClient
            onConnected()
        } catch (e: Exception) {
            // The half-built client is closed so that a failed attempt releases its resources
            // before the retry.
            runCatching { newClient?.close() }
            logger.warn("${logPrefix}connect failed: ${e.message}")
            setConnectionState(MqttConnectionState.DISCONNECTED)
            // Scheduling happens before the rethrow, so a caller that catches the exception still
            // gets automatic retries.
            if (autoReconnect && !shutdownRequested.get()) {
                scheduleReconnect()
            }
            // attemptReconnect and connectQuietly catch this; any other caller must handle it.
            throw e
        }
    }

    /**
     * Attempt to connect, but swallow any failure.
     * Returns false if [connect] threw, true otherwise.
     */
    fun connectQuietly(): Boolean {
        return try {
            connect()
            true
        } catch (_: Exception) {
            false
        }
    }

    // Marks shutdown first so that a callback or queued attempt racing with this call sees the
    // flag and does not reconnect. Errors from Paho are logged rather than thrown, so the state
    // always ends as DISCONNECTED.
    fun disconnect() {
        shutdownRequested.set(true)
        cancelReconnect()
        val clientToDisconnect = client ?: return
        try {
            if (clientToDisconnect.isConnected) clientToDisconnect.disconnect()
            clientToDisconnect.close()
        } catch (e: MqttException) {
            logger.info("${logPrefix}disconnect: ${e.javaClass} $e")
        } catch (e: Exception) {
            logger.warn("${logPrefix}disconnect: ${e.javaClass} $e", e)
        }
        client = null
        setConnectionState(MqttConnectionState.DISCONNECTED)
    }

    fun shutdown() {
        disconnect()
        // Stops the reconnect thread after disconnect has cancelled any queued attempt; interrupts
        // an attempt already running.
        reconnectScheduler.shutdownNow()
    }

    // Calling again for the same topic overwrites its QoS in the map. A failed live subscribe
    // stays recorded and is retried on the next connect.
    fun subscribe(topic: String, qos: Int = 0) {
        subscriptions[topic] = qos
        val c = client
        if (c != null && c.isConnected) {
            try {
                c.subscribe(topic, qos)
                logger.info("${logPrefix}subscribed to topic: $topic (qos=$qos)")
            } catch (e: Exception) {
                logger.warn("${logPrefix}subscribe failed for topic $topic: ${e.message}")
            }
        } else {
            logger.info("${logPrefix}subscription queued (not connected): $topic (qos=$qos)")
        }
    }

    // Removal from the map happens even when not connected, so the topic is not restored on
    // reconnect.
    fun unsubscribe(topic: String) {
        subscriptions.remove(topic)
        val c = client
        if (c != null && c.isConnected) {
            try {
                c.unsubscribe(topic)
                logger.info("${logPrefix}unsubscribed from topic: $topic")
            } catch (e: Exception) {
                logger.warn("${logPrefix}unsubscribe failed for topic $topic: ${e.message}")
            }
        }
    }

    // Returns a snapshot copy, so callers cannot change the live map.
    fun getSubscriptions(): Map<String, Int> = subscriptions.toMap()

    private fun onConnected() {
        logger.info("${logPrefix}connected")
        lastConnectedTimeMs.set(System.currentTimeMillis())
        reconnectAttempts.set(0)
        // A success resets the backoff, so the next outage starts again from the initial delay
        // rather than from where the last one stopped.
        currentReconnectDelayMs.set(initialReconnectDelayMs)
        setConnectionState(MqttConnectionState.CONNECTED)
        resubscribeAll()
    }

    private fun onConnectionLost(cause: Throwable) {
        logger.info("${logPrefix}connection lost: ${cause.message}")
        lastDisconnectedTimeMs.set(System.currentTimeMillis())
        setConnectionState(MqttConnectionState.DISCONNECTED)
        if (autoReconnect && !shutdownRequested.get()) scheduleReconnect()
    }

    // Each topic is tried separately, so one failing subscribe does not stop the rest.
    private fun resubscribeAll() {
        val c = client
        if (c == null || !c.isConnected) return
        if (subscriptions.isEmpty()) {
            logger.debug("${logPrefix}resubscribeAll: no subscriptions to restore")
            return
        }
        logger.info("${logPrefix}resubscribeAll: restoring ${subscriptions.size} subscription(s)")
        for ((topic, qos) in subscriptions) {
            try {
                c.subscribe(topic, qos)
                logger.info("${logPrefix}resubscribed to topic: $topic (qos=$qos)")
            } catch (e: Exception) {
                logger.warn("${logPrefix}resubscribe failed for topic $topic: ${e.message}")
            }
        }
    }

    // Duplicate requests, such as a failed connect followed by a disconnected callback, collapse
    // into one queued attempt. With the defaults of 1000 ms, ×2 and a 60000 ms cap, successive
    // delays are 1000, 2000, 4000, 8000, 16000, 32000, then 60000, because 64000 is capped.
    private fun scheduleReconnect() {
        synchronized(this) {
            if (reconnectFuture != null) {
                logger.debug("${logPrefix}scheduleReconnect: reconnect already scheduled")
                return
            }
            val delay = currentReconnectDelayMs.get()
            val attempt = reconnectAttempts.incrementAndGet()
            setConnectionState(MqttConnectionState.RECONNECTING)
            logger.info("${logPrefix}scheduleReconnect: attempt $attempt in ${delay}ms")
            reconnectFuture = reconnectScheduler.schedule({ attemptReconnect() }, delay, TimeUnit.MILLISECONDS)
            // The growth is applied after scheduling, so the attempt just queued uses the old
            // delay and only the following one waits longer.
            val nextDelay = (delay * reconnectBackoffMultiplier).toLong().coerceAtMost(maxReconnectDelayMs)
            currentReconnectDelayMs.set(nextDelay)
        }
    }

    private fun attemptReconnect() {
        // The future is cleared before connect() runs so that, if this attempt fails, connect's
        // call to scheduleReconnect is not blocked by the stale guard and the next attempt is
        // queued.
        synchronized(this) { reconnectFuture = null }
        if (shutdownRequested.get()) {
            logger.info("${logPrefix}attemptReconnect: shutdown requested, aborting")
            return
        }
        if (isConnected()) return // connected meanwhile by another connect()
        logger.info("${logPrefix}attemptReconnect: attempting to reconnect...")
        try {
            // Close the old client before creating a new one
            val oldClient = client
            if (oldClient != null) {
                try {
                    if (oldClient.isConnected) oldClient.disconnect()
                    oldClient.close()
                } catch (e: Exception) {
                    logger.debug("${logPrefix}attemptReconnect: error closing old client: ${e.message}")
                }
            }
            // Nulling the field means connect() will not return early and has no old client left
            // to close.
            client = null
            connect()
            logger.info("${logPrefix}attemptReconnect: reconnected successfully")
        } catch (e: Exception) {
            // The failure has already queued the next attempt inside connect, so only logging is
            // needed here.
            logger.warn("${logPrefix}attemptReconnect: failed: ${e.message}")
        }
    }

    private fun cancelReconnect() {
        synchronized(this) {
            // Passing false lets an attempt that is already running finish; the shutdown flag then
            // stops it at its next check.
            reconnectFuture?.cancel(false)
            reconnectFuture = null
        }
    }

    // Listeners are called only when the state really changes; an exception from a listener is
    // logged so that it cannot abort connect or reconnect logic.
    private fun setConnectionState(newState: MqttConnectionState) {
        val oldState = connectionState
        if (oldState != newState) {
            connectionState = newState
            logger.debug("${logPrefix}connection state: $oldState -> $newState")
            try {
                callback.onConnectionStateChanged(newState)
            } catch (e: Exception) {
                logger.warn("${logPrefix}onConnectionStateChanged callback error: ${e.message}")
            }
        }
    }

    // A topic the parser does not recognise goes to onUnknown unparsed; any known type that fails
    // to deserialize is logged with its full payload and produces no typed callback.
    private fun handleParsedMessage(topic: String, payload: String) {
        val info = DormakabaEPlexMqttTopic.parse(topic)
        if (info == null) {
            callback.onUnknown(topic, payload)
            return
        }
        try {
            // Transfer status shares a payload shape and routes via [onTransferStatus]
            // regardless of resource kind.
            when (info.type) {
                DormakabaEPlexMqttTopicType.AUDIT ->
                    callback.onAudit(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttAuditDto>() {}))
                DormakabaEPlexMqttTopicType.GATEWAY_IDENTIFICATION ->
                    callback.onGatewayIdentification(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttGatewayIdentificationDto>() {}))
                DormakabaEPlexMqttTopicType.ROUTER_IDENTIFICATION ->
                    callback.onRouterIdentification(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttRouterIdentificationDto>() {}))
                DormakabaEPlexMqttTopicType.LOCK_IDENTIFICATION ->
                    callback.onLockIdentification(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttLockIdentificationDto>() {}))
                DormakabaEPlexMqttTopicType.GATEWAY_STATUS ->
                    callback.onGatewayStatus(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttGatewayStatusDto>() {}))
                DormakabaEPlexMqttTopicType.ROUTER_STATUS ->
                    callback.onRouterStatus(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttRouterStatusDto>() {}))
                DormakabaEPlexMqttTopicType.LOCK_STATUS ->
                    callback.onLockStatus(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttLockStatusDto>() {}))
                DormakabaEPlexMqttTopicType.GATEWAY_TRANSFER_STATUS,
                DormakabaEPlexMqttTopicType.ROUTER_TRANSFER_STATUS,
                DormakabaEPlexMqttTopicType.LOCK_TRANSFER_STATUS ->
                    callback.onTransferStatus(info, apiJson.mapper.readValue(payload, object : TypeReference<MqttTransferStatusDto>() {}))
            }
        } catch (e: Exception) {
            logger.warn("${logPrefix}handleParsedMessage: error parsing payload for topic $topic: ${e.message}")
            logger.warn("${logPrefix}payload: $payload")
        }
    }
}
