package io.dorrotec.qtv

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class QtvViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)
    private val audio = CallAudio(app)

    var config by mutableStateOf(prefs.load()); private set
    var settings by mutableStateOf<QueueSettings?>(null); private set
    var registrations by mutableStateOf<List<Registration>>(emptyList()); private set
    var photos by mutableStateOf<List<String>>(emptyList()); private set
    var connected by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    private var api: QtvApi? = null
    private var wamp: WampClient? = null
    private var loadJob: Job? = null
    private var queueJob: Job? = null
    private var reloadJob: Job? = null
    private var hasConnectedOnce = false

    // Guards against a stale REST snapshot stomping a newer WebSocket event.
    private var lastEventAt = 0L

    init {
        config?.let { start(it) }
    }

    /**
     * Accepts either a clinic slug or a clinic host, and resolves it to the
     * slug before saving.
     *
     * A host under ".dorrotec.co" yields the label right before that suffix; any
     * other host is looked up on the server. A plain slug (no dot) skips the
     * lookup. The resulting slug is validated against the queue-settings
     * endpoint before it is committed.
     */
    suspend fun resolveAndSave(input: String, env: Env): Result<Unit> = runCatching {
        val a = QtvApi(env)
        val host = input.trim().lowercase()
            .removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore('?')
        require(host.isNotEmpty()) { "Enter a clinic" }

        val slug = if ('.' in host) {
            // Derive from a ".dorrotec.co" host, otherwise ask the server for the slug.
            val derived = if (host.endsWith(".dorrotec.co")) host.removeSuffix(".dorrotec.co").substringAfterLast('.') else null
            when {
                derived != null -> derived
                else -> runCatching { a.slugForHost(host) }.getOrElse {
                    // The outer runCatching turns this into a failed Result carrying the readable
                    // message.
                    throw IllegalArgumentException("Clinic not found for $host")
                }
            }
        } else host

        // Confirm the resolved slug actually exists before committing it.
        runCatching { a.queueSettings(slug) }.onFailure {
            throw IllegalArgumentException("Clinic \"$slug\" not found")
        }

        val cfg = QtvConfig(slug, env)
        prefs.save(cfg)
        config = cfg
        start(cfg)
    }

    private fun start(cfg: QtvConfig) {
        // Cancels the previous clinic's jobs and socket so their results cannot land in the fresh
        // state below.
        stop()
        val a = QtvApi(cfg.env)
        api = a
        registrations = emptyList()
        photos = emptyList()
        settings = null
        error = null
        // Reset so the first connect for a new clinic is not treated as a reconnect.
        hasConnectedOnce = false

        wamp = WampClient(
            url = cfg.env.wsUrl,
            realm = cfg.env.wsRealm,
            http = QtvApi.defaultClient,
            onEvent = ::onEvent,
            onOpened = {
                connected = true
                // A reconnect may have missed events — re-sync.
                if (hasConnectedOnce) {
                    // Skipped on the first connect because loadJob has just seeded the queue
                    // itself.
                    reloadSettings()
                    fetchQueue()
                }
                hasConnectedOnce = true
            },
            onClosed = { connected = false },
        )

        // Retry loading the queue settings until they arrive, then seed the queue.
        loadJob = viewModelScope.launch {
            while (settings == null) {
                runCatching { a.queueSettings(cfg.slug) }
                    .onSuccess { applySettings(it); error = null }
                    .onFailure {
                        error = "Unable to load queue settings (${it.message}). Retrying…"
                        // Only failures wait; success sets settings non-null, which ends the loop.
                        delay(10_000)
                    }
            }
            fetchQueue()
            // Clinic photos.
            launch { runCatching { a.photos(cfg.slug) }.onSuccess { photos = it } }
            // applySettings has already set the topics by now, so the first subscription covers
            // this queue.
            wamp?.start()   // begin listening only once we know the queue topics
        }
    }

    private fun stop() {
        loadJob?.cancel(); queueJob?.cancel(); reloadJob?.cancel()
        wamp?.stop(); wamp = null
        connected = false
    }

    private fun applySettings(s: QueueSettings) {
        settings = s
        val id = s.id
        wamp?.setTopics(listOf(
            "qtv-setting:$id",
            "qtv-call-to:$id",
            "qtv-discard:$id",
        ))
    }

    // Re-fetch settings after a reconnect.
    private fun reloadSettings() {
        val slug = config?.slug ?: return
        val a = api ?: return
        reloadJob = viewModelScope.launch {
            runCatching { a.queueSettings(slug) }.onSuccess { applySettings(it) }
                .onFailure { Log.w(TAG, "reload settings failed", it) }
        }
    }

    // REST snapshot (seed / reconnect). Incremental pushes do the rest.
    private fun fetchQueue() {
        // Only one snapshot request runs at a time; a second call while one is active is ignored.
        if (queueJob?.isActive == true) return
        val slug = config?.slug ?: return
        val a = api ?: return
        // Taken before the request starts, so any push handled while the fetch is in flight sets
        // lastEventAt at or above this and the older snapshot is dropped. elapsedRealtime is
        // monotonic, so wall-clock changes cannot reorder the two.
        val startedAt = SystemClock.elapsedRealtime()
        queueJob = viewModelScope.launch {
            runCatching { a.queue(slug) }.onSuccess { snapshot ->
                // Only replace the list if no newer event arrived during the fetch.
                if (lastEventAt < startedAt) registrations = snapshot
            }.onFailure { Log.w(TAG, "fetch queue failed", it) }
        }
    }

    internal fun onEvent(topic: String, kw: JSONObject) {
        // Dispatch ignores the id after ':'. A discard matches pids as strings, so numeric and
        // string pids both match.
        when (topic.substringBefore(':')) {
            "qtv-setting" -> kw.optJSONObject("data")?.let { applySettings(QueueSettings.parse(it)) }
            "qtv-call-to" -> kw.optJSONObject("data")?.let { onCallTo(it) }
            "qtv-discard" -> kw.opt("data").takeIf { it != null && it != JSONObject.NULL }
                ?.let { pid ->
                    registrations = registrations.filterNot { it.pid == pid.toString() }
                    lastEventAt = SystemClock.elapsedRealtime()
                }
        }
    }

    private fun onCallTo(data: JSONObject) {
        val now = System.currentTimeMillis()
        // The timestamp makes each call's cardKey unique, so onBlinkEnd clears only this card even
        // when the same pid is called again.
        val reg = Registration.parse(data, "${data.opt("pid")}-$now", blink = true)

        // Re-calling the same person at the same seat replaces the card; the new
        // call goes first, keeping only the 5 most recent.
        val rest = registrations.filterNot { it.pid == reg.pid && it.seatId == reg.seatId }
        // With 5 cards, a call for someone new puts them first and drops the oldest.
        registrations = (listOf(reg) + rest).take(5)

        lastEventAt = SystemClock.elapsedRealtime()
        // Null settings or any other callBy value gives false.
        audio.call(reg.voiceUrl, byName = settings?.callBy == "name")
    }

    fun onBlinkEnd(cardKey: String) {
        registrations = registrations.map {
            if (it.cardKey == cardKey) it.copy(blink = false) else it
        }
    }

    companion object { private const val TAG = "Qtv" }

    override fun onCleared() { stop(); audio.release() }
}
