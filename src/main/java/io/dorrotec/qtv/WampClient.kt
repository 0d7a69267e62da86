package io.dorrotec.qtv

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal WAMP-v2 *subscriber* over a standard WebSocket using the JSON serializer.
 * Subscribe-only: it never sends CALL / PUBLISH / REGISTER.
 *
 * Events arrive as `[36, subId, pubId, {}, topic, event]`. The client reconnects with
 * jittered exponential backoff and re-SUBSCRIBEs the full topic set on every WELCOME,
 * because a fresh WAMP session has no subscriptions.
 */
class WampClient(
    private val url: String,
    private val realm: String,
    private val http: OkHttpClient,
    private val onEvent: (topic: String, body: JSONObject) -> Unit,
    private val onOpened: () -> Unit,
    private val onClosed: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    private var socket: WebSocket? = null
    /** True once WELCOME for THIS socket has arrived (guards send-before-welcome). */
    private var sessionOpen = false
    private var stopped = true

    private var retryDelayMs = INITIAL_RETRY_MS

    /** Monotonic request id. */
    private var nextRequestId = 1L

    /** Desired subscriptions. */
    private val topics = LinkedHashSet<String>()
    /** Subscribe requests in flight, keyed by their request id. */
    private val pendingSubscribe = LinkedHashMap<Long, String>()
    /** Confirmed subId -> topic. */
    private val subscriptions = LinkedHashMap<Long, String>()

    /**
     * True only after WELCOME, not merely once the socket is open.
     */
    fun isConnected(): Boolean = sessionOpen

    /** Opens the socket; thereafter reconnect is fully self-driven. */
    fun start() {
        stopped = false
        open()
    }

    /** Tear it down and stop reconnecting. */
    fun stop() {
        stopped = true
        main.removeCallbacks(reconnect)
        // socket is nulled before the close callback runs, so lost() fails its stale-socket check:
        // stop() never triggers onClosed or a reconnect.
        socket?.close(1000, "bye")
        socket = null
        sessionOpen = false
    }

    /**
     * Replace the desired topic set: a topic no longer desired is unsubscribed; a
     * newly-desired one is subscribed. While the session isn't open nothing is sent —
     * the full re-SUBSCRIBE on WELCOME covers the new set.
     */
    fun setTopics(newTopics: Collection<String>) {
        val desired = newTopics.toSet()
        val removed = topics - desired
        val added = desired - topics
        topics.clear()
        topics.addAll(newTopics)
        // The new set is stored even while offline; WELCOME subscribes it in the given order.
        if (!sessionOpen) return

        // UNSUBSCRIBE each live subId whose topic was dropped. The keys are copied
        // first so `subscriptions` is never mutated while iterating it.
        val toUnsubscribe = subscriptions.filterValues { it in removed }.keys.toList()
        for (subId in toUnsubscribe) {
            send(JSONArray().put(UNSUBSCRIBE).put(nextRequestId++).put(subId))
            // Dropped at once rather than on UNSUBSCRIBED, so events still in flight for it are
            // ignored at EVENT.
            subscriptions.remove(subId)
        }
        for (topic in added) subscribe(topic)
    }

    // region reconnect

    private val reconnect = Runnable { open() }

    private fun open() {
        if (stopped) return
        main.removeCallbacks(reconnect)
        // Replace any stale socket.
        socket?.cancel()

        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", "wamp.2.json")
            .build()
        socket = http.newWebSocket(request, Listener())
    }

    /**
     * Jittered backoff (x1.5 per attempt, +/-10%, capped at 30 s).
     */
    private fun lost(ws: WebSocket) {
        if (ws != socket) return                  // a stale socket's late callback — ignore
        socket = null
        val wasUp = sessionOpen
        sessionOpen = false
        // onClosed fires only if a session had been welcomed, so failed connect attempts report
        // nothing.
        if (wasUp) onClosed()
        if (stopped) return

        // The jitter factor lies in [0.9, 1.1); with retryDelayMs at 1500 the wait is 1350–1650
        // ms.
        val jitter = 1 + (Random.nextDouble() - 0.5) * 0.2
        main.postDelayed(reconnect, (retryDelayMs * jitter).toLong())
        // The delay grows 1500 → 2250 → 3375 ms and so on; the ninth delay is capped at 30000.
        retryDelayMs = minOf((retryDelayMs * 1.5).toLong(), MAX_RETRY_MS)
    }
    // endregion

    // region listener -> main-thread router

    private inner class Listener : WebSocketListener() {
        /**
         * Runs on OkHttp's thread and touches no client state; sessionOpen stays false until
         * WELCOME.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Send HELLO once the WebSocket upgrade has completed.
            webSocket.send(
                JSONArray().put(HELLO).put(realm)
                    .put(JSONObject().put("roles", JSONObject().put("subscriber", JSONObject())))
                    .toString()
            )
        }

        // OkHttp delivers these on a background thread; re-post to main so all state
        // mutation stays single-threaded.
        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post { handle(webSocket, text) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            main.post { lost(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WAMP socket failure: ${t.message}")
            main.post { lost(webSocket) }
        }
    }
    // endregion

    // region protocol

    /** Main-thread only. [ws] is the socket this frame arrived on. */
    private fun handle(ws: WebSocket, text: String) {
        if (ws != socket) return                  // a stale socket's late frame — ignore
        val msg = runCatching { JSONArray(text) }.getOrNull() ?: return
        when (msg.optInt(0)) {
            WELCOME -> {
                sessionOpen = true
                // Backoff resets only on WELCOME, so sockets that open but never get a session
                // keep backing off.
                retryDelayMs = INITIAL_RETRY_MS   // healthy session
                // On every welcome (incl. reconnect), re-subscribe everything.
                subscriptions.clear()
                // Pending requests from the previous session are dropped. Request ids keep rising
                // across sessions, so an old reply cannot match a new entry.
                pendingSubscribe.clear()
                for (topic in topics) subscribe(topic)
                onOpened()
            }
            SUBSCRIBED -> {
                val reqId = msg.optLong(1)
                // A request id that isn't pending, such as one cleared by WELCOME, is ignored.
                val topic = pendingSubscribe.remove(reqId) ?: return
                // Only keep the subscription if the topic is still desired.
                if (topic in topics) {
                    subscriptions[msg.optLong(2)] = topic
                }
            }
            EVENT -> {
                val topic = subscriptions[msg.optLong(1)] ?: return   // not ours / not live
                // If element 5 is missing or not an object, the handler still runs with an empty
                // object.
                val body = msg.optJSONObject(5) ?: JSONObject()
                onEvent(topic, body)
            }
            ERROR -> Log.w(TAG, "WAMP error: $text")
            // ABORT and GOODBYE both close the socket; lost() then reconnects unless stop() was
            // called.
            ABORT -> { Log.w(TAG, "WAMP abort: $text"); ws.close(1000, "abort") }
            GOODBYE -> {
                send(
                    JSONArray().put(GOODBYE).put(JSONObject())
                        .put("wamp.close.goodbye_and_out")
                )
                ws.close(1000, "goodbye")
            }
        }
    }

    private fun subscribe(topic: String) {
        val reqId = nextRequestId++
        pendingSubscribe[reqId] = topic
        send(JSONArray().put(SUBSCRIBE).put(reqId).put(JSONObject()).put(topic))
    }

    private fun send(msg: JSONArray) {
        socket?.send(msg.toString())
    }
    // endregion

    private companion object {
        const val TAG = "QtvWamp"
        // WAMP framing constants.
        const val HELLO = 1; const val WELCOME = 2
        const val ABORT = 3; const val GOODBYE = 6; const val ERROR = 8
        const val SUBSCRIBE = 32; const val SUBSCRIBED = 33
        const val UNSUBSCRIBE = 34; const val EVENT = 36
        // Backoff (x1.5 per attempt, capped at 30 s).
        const val INITIAL_RETRY_MS = 1500L
        const val MAX_RETRY_MS = 30_000L
    }
}
