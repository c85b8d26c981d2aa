/*
 * Keeps one process-wide WebSocket, turns incoming JSON text frames into listener callbacks, and
 * sends subscribe, unsubscribe and PING frames. connect() opens the socket with a fresh
 * connectionToken in the URL and a bearer header. OkHttp's callbacks then set isConnected and
 * start the heartbeat on open; on failure they clear the socket and schedule a backoff reconnect
 * that calls connect() again. handleMessage routes each frame by its eventType to a handler that
 * deserializes the data object with Gson. disconnect() closes the socket and cancels the reconnect
 * and heartbeat jobs, and destroy() also cancels the coroutine scope.
 */
package managers

import auth.TokenProvider

import com.telrotro.app.models.MachineCommand
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import realtime.MachineStatus
import realtime.PaymentSession

import timber.log.Timber

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class WebSocketManager private constructor() {
    companion object {
        /**
         * Volatile so a thread reading a non-null INSTANCE outside the lock sees the fully built
         * object.
         */
        @Volatile
        private var INSTANCE: WebSocketManager? = null
        
        /**
         * Double-checked: the first read skips the lock once an instance exists, and the second
         * read inside synchronized stops two threads that both saw null from each building one.
         */
        fun getInstance(): WebSocketManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebSocketManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Non-null from the start of a handshake until failure, close or disconnect(); connect()
     * treats non-null as busy and returns early.
     */
    private var webSocket: WebSocket? = null
    /**
     * Counts reconnects scheduled since the last successful open; reset to 0 only in onOpen.
     */
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    var listener: WebSocketEventListener? = null
    /**
     * Set true only in onOpen and false on failure, close or disconnect(); sends from subscribe,
     * unsubscribe and heartbeat check it first.
     */
    var isConnected = false
    /**
     * Regenerated on every connect() and sent as a URL query parameter, so each attempt carries a
     * different value.
     */
    var connectionToken: String = UUID.randomUUID().toString()
        private set
    
    private val maxReconnectAttempts = 5
    private val heartbeatIntervalMs = 300_000L // 5 minutes
    
    /**
     * OkHttp treats a read or write timeout of 0 as no timeout, so a quiet long-lived socket isn't
     * dropped by the client; only the 5-second connect timeout limits the handshake.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .build()
    
    private val gson = Gson()
    /**
     * Reconnect and heartbeat coroutines run on the main dispatcher under this Job; destroy()
     * cancels it, after which coroutines launched here no longer run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    
    private fun startHeartbeat() {
        // Cancels any earlier loop first, so repeated opens never leave two heartbeat loops
        // running.
        stopHeartbeat()
        
        heartbeatJob = scope.launch {
            // The first PING goes out only after a full interval; the loop ends when the job is
            // cancelled or isConnected is false at the check after a send.
            while (isActive && isConnected) {
                delay(heartbeatIntervalMs)
                sendHeartbeat()
            }
        }
        
        Timber.d("💓 Heartbeat started (interval: ${heartbeatIntervalMs}ms)")
    }
    
    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        Timber.d("💓 Heartbeat stopped")
    }
    
    private fun buildUrl(): String {
        val baseUrl = "wss://websocket.appservice.example/"
        val params = "app=ca-android&ver=3.20.0&connectionToken=$connectionToken"
        // Params follow a '?' unless the base already carries a query string, in which case they
        // are appended with '&'.
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl$separator$params"
    }
    
    private fun handleCommandResponse(message: JsonObject) {
        try {
            // A missing data member returns without notifying the listener; a non-object data
            // value throws and is only logged by the catch.
            val dataObj = message.getAsJsonObject("data") ?: return
            val commandResponse = gson.fromJson<MachineCommand>(dataObj, MachineCommand::class.java)
            
            // A command with no id is still delivered, with an empty string as its id.
            val commandId = commandResponse.id ?: ""
            listener?.onMachineCommand(commandResponse, commandId)
            
            Timber.d("🔌 WebSocket received command response for: $commandId with status: ${commandResponse.status}")
        } catch (e: Exception) {
            Timber.e(e, "🆘 Invalid command response message format")
        }
    }
    
    private fun handleErrorMessage(message: JsonObject) {
        // Falls back to fixed text when message is absent; a value that can't be read as a string
        // throws here, and handleMessage's catch logs it.
        val messageText = message.get("message")?.asString
            ?: "Unknown WebSocket error"
        val error = Exception(messageText)
        listener?.onError(error)
        Timber.d("🆘 WebSocket error: $messageText")
    }
    
    private fun handleMessage(message: String) {
        try {
            // Non-JSON text or a non-object top level throws and is logged with the raw frame; an
            // object without eventType is dropped silently.
            val json = JsonParser.parseString(message).asJsonObject
            val eventType = json.get("eventType")?.asString ?: return
            
            // Matching is exact and case-sensitive, so 'error' must arrive in lower case; unknown
            // types are only logged.
            when (eventType) {
                "MACHINE_STATUS" -> handleMachineStatus(json)
                "PAYMENT_STATUS" -> handlePaymentStatus(json)
                "COMMAND_RESPONSE" -> handleCommandResponse(json)
                "error" -> handleErrorMessage(json)
                else -> Timber.d("🔌 WebSocket received unknown message type: $eventType")
            }
        } catch (e: Exception) {
            Timber.e(e, "🔌 Failed to parse WebSocket message: $message")
        }
    }
    
    private fun handleMachineStatus(message: JsonObject) {
        try {
            val dataObj = message.getAsJsonObject("data") ?: return
            val machineStatus = gson.fromJson<MachineStatus>(dataObj, MachineStatus::class.java)
            
            // A status with no id is still delivered, with an empty string as its id.
            val machineId = machineStatus.id ?: ""
            listener?.onMachineStatus(machineStatus, machineId)
            
            Timber.d("🔌 WebSocket received machine status update for: $machineId")
        } catch (e: Exception) {
            Timber.e(e, "🆘 Invalid machine status update message format")
        }
    }
    
    private fun handlePaymentStatus(message: JsonObject) {
        try {
            val dataObj = message.getAsJsonObject("data") ?: return
            // Unlike the other handlers, an update without data.sessionId is dropped rather than
            // delivered with an empty id.
            val sessionId = dataObj.get("sessionId")?.asString ?: return
            val paymentSession = gson.fromJson<PaymentSession>(dataObj, PaymentSession::class.java)
            
            listener?.onPaymentSession(paymentSession, sessionId)
            
            Timber.d("🔌 WebSocket received payment session update for: $sessionId with status: ${paymentSession.status}")
        } catch (e: Exception) {
            Timber.e(e, "🆘 Invalid payment session update message format")
        }
    }
    
    private fun scheduleReconnect() {
        // The counter resets only in onOpen, so once five scheduled attempts have failed, further
        // failures schedule nothing until some connect() succeeds.
        if (reconnectAttempts >= maxReconnectAttempts) {
            Timber.d("🆘 Max reconnection attempts reached. Giving up.")
            return
        }
        
        reconnectAttempts++
        // Exponential backoff: 2^attempt seconds
        val reconnectDelay = (2.0.pow(reconnectAttempts) * 1000).toLong()
        
        Timber.d("🔌 Scheduling reconnection attempt $reconnectAttempts in ${reconnectDelay}ms")
        
        reconnectJob = scope.launch {
            delay(reconnectDelay)
            // Returns early if a socket was set up while the delay ran.
            connect()
        }
    }
    
    private fun sendHeartbeat() {
        if (!isConnected) {
            Timber.i("💓 Cannot send heartbeat - WebSocket not connected")
            return
        }
        
        val heartbeatMessage = JsonObject().apply {
            addProperty("eventType", "PING")
            addProperty("timestamp", System.currentTimeMillis())
        }
        
        sendJson(heartbeatMessage)
        Timber.d("💓 Heartbeat sent")
    }
    
    private fun sendJson(obj: JsonObject) {
        val jsonString = gson.toJson(obj)
        // Does nothing when webSocket is null; the boolean from send, false when the frame wasn't
        // queued, is ignored.
        webSocket?.send(jsonString)
    }
    
    fun unsubscribeFromRoom(roomId: String) {
        // Unlike subscribeToRoom, returns without logging when not connected.
        if (!isConnected) return
        
        val unsubscribeMessage = JsonObject().apply {
            addProperty("eventType", "UNSUBSCRIBE")
            // Uses the same 'room:' plus id topic that subscribeToRoom sends.
            add("topics", gson.toJsonTree(arrayOf("room:$roomId")))
        }
        
        sendJson(unsubscribeMessage)
        Timber.d("🔌 Unsubscribed from room status updates for: $roomId")
    }
    
    fun destroy() {
        disconnect()
        // Cancelling the scope after disconnect() means no reconnect or heartbeat coroutine
        // launched in it runs afterwards.
        scope.cancel()
    }
    
    /**
     * A no-op while connected or while a handshake is pending, so repeated calls don't open
     * parallel sockets.
     */
    fun connect() {
        if (isConnected || webSocket != null) {
            Timber.d("🔌 WebSocket already connected")
            return
        }
        
        // Generate new connection token for each connection attempt
        connectionToken = UUID.randomUUID().toString()
        
        val request = Request.Builder()
            .url(buildUrl())
            .addHeader("Authorization", "Bearer ${TokenProvider.getAccessToken(null)}")
            .build()
        
        // newWebSocket returns at once and the handshake finishes asynchronously; assigning
        // webSocket now makes a second connect() in the meantime return early.
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isConnected = false
                // Clears the field only if it still refers to this socket, so a late callback from
                // an old socket can't clear a newer one.
                if (this@WebSocketManager.webSocket === webSocket) this@WebSocketManager.webSocket = null
                stopHeartbeat()
                Timber.d("🔌 WebSocket failure: ${t.message}")
                listener?.onError(Exception(t))
                // Failures, handshake failures included, lead to a backoff reconnect; a normal
                // close in onClosed does not.
                scheduleReconnect()
            }
            
            override fun onMessage(webSocket: WebSocket, text: String) {
                Timber.d("🔌 WebSocket received text: $text")
                handleMessage(text)
            }
            
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are only logged as hex and never reach handleMessage.
                Timber.d("🔌 WebSocket received bytes: ${bytes.hex()}")
            }
            
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                // Resetting on each successful open gives every later outage the full five
                // attempts.
                reconnectAttempts = 0
                // Cancels a pending delayed reconnect, since this socket is already open.
                reconnectJob?.cancel()
                startHeartbeat()
                Timber.d("🔌 WebSocket connected")
                listener?.onConnected()
            }
            
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isConnected = false
                if (this@WebSocketManager.webSocket === webSocket) this@WebSocketManager.webSocket = null
                stopHeartbeat()
                Timber.d("🔌 WebSocket closed: $reason (code: $code)")
                // A completed close only notifies the listener; no reconnect is scheduled.
                listener?.onDisconnected()
            }
            
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Timber.d("🔌 WebSocket closing: $reason (code: $code)")
                // Answers the peer's close with normal code 1000 so the close handshake completes
                // and onClosed follows.
                webSocket.close(1000, null)
            }
        })
        
        Timber.d("🔌 WebSocket connecting to: ${buildUrl()}")
    }
    
    fun disconnect() {
        webSocket?.close(1000, "Manual disconnect")
        // Cleared at once so connect() can start a new socket without waiting; the later onClosed
        // for the old socket fails the identity check and leaves this field alone.
        webSocket = null
        isConnected = false
        reconnectJob?.cancel()
        stopHeartbeat()
        Timber.d("🔌 WebSocket disconnected")
    }
    
    fun subscribeToRoom(roomId: String) {
        // Callers must wait for onConnected; a subscribe sent earlier is dropped, not queued.
        if (!isConnected) {
            Timber.d("🆘 WebSocket not connected. Cannot observe room status for: $roomId")
            return
        }
        
        val subscribeMessage = JsonObject().apply {
            addProperty("eventType", "SUBSCRIBE")
            // Sends the room id both as roomId and as a single 'room:' topic, plus the same app
            // and version values used in the connect URL.
            addProperty("roomId", roomId)
            add("topics", gson.toJsonTree(arrayOf("room:$roomId")))
            addProperty("app", "ca-android")
            addProperty("ver", "3.20.0")
        }
        
        sendJson(subscribeMessage)
        Timber.d("🔌 Subscribed to room status updates for: $roomId (app: ca-android, ver: 3.20.0)")
    }
}
