// Stand-in for the clinic's server (REST on mockwebserver, WAMP router on jawampa-netty), serving stubs/clinics.json.
package stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.dorrotec.qtv.Env
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import ws.wamp.jawampa.WampClient
import ws.wamp.jawampa.WampClientBuilder
import ws.wamp.jawampa.WampRouter
import ws.wamp.jawampa.WampRouterBuilder
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener

/**
 * The clinic's server on free ports of 127.0.0.1, pointed at by `qtv.apiUrl` and `qtv.wsUrl` while it runs.
 * Its staff's actions ([call], [discard], [changeSettings]) change the data and publish what the real server does.
 */
class ClinicServer : ExternalResource() {
    private val rest = MockWebServer()
    private val wsUrl = "ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}/ws"
    private val mapper = ObjectMapper()
    private var router: WampRouter? = null
    private var listener: SimpleWampWebsocketListener? = null
    private var publisher: WampClient? = null

    /** The clinics as in stubs/clinics.json, with days_ago and minutes_ago turned into a date and a modified time. */
    private val clinics = JSONObject(File("stubs/clinics.json").readText()).getJSONArray("clinics").objects().onEach { clinic ->
        registrations(clinic).forEach {
            it.put("date", LocalDate.now().minusDays(it.getLong("days_ago")).toString())
            it.put("modified", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(it.getLong("minutes_ago")))
        }
    }

    /** While true, every REST request fails with 503, as a server that is down. */
    @Volatile var restDown = false

    public override fun before() {
        rest.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (restDown) MockResponse().setResponseCode(503) else synchronized(this@ClinicServer) { answer(request) }
        }
        rest.start(InetAddress.getByName("127.0.0.1"), 0)
        startRouter()
        System.setProperty("qtv.apiUrl", rest.url("/").toString().removeSuffix("/"))
        System.setProperty("qtv.wsUrl", wsUrl)
    }

    public override fun after() {
        stopRouter()
        rest.shutdown()
        System.clearProperty("qtv.apiUrl")
        System.clearProperty("qtv.wsUrl")
    }

    /** Calls patient [pid] to seat [seatId]: the registration is updated and `qtv-call-to` published. */
    @Synchronized fun call(slug: String, pid: Any, seatId: Int) {
        val clinic = clinic(slug)!!
        val reg = registrations(clinic).first { it.get("pid") == pid }
        reg.put("seat", seatId).put("modified", System.currentTimeMillis()).put("qtv", true)
        publish("qtv-call-to", clinic, registrationJson(clinic, reg, rest.url("/")))
    }

    /** Takes patient [pid] off the TV: `qtv-discard` is published with the pid. */
    @Synchronized fun discard(slug: String, pid: Any) {
        val clinic = clinic(slug)!!
        registrations(clinic).first { it.get("pid") == pid }.put("qtv", false)
        publish("qtv-discard", clinic, pid)
    }

    /** Changes the clinic's queue settings and publishes them on `qtv-setting`. */
    @Synchronized fun changeSettings(slug: String, changes: Map<String, Any?>) {
        val clinic = clinic(slug)!!
        changes.forEach { (k, v) -> clinic.getJSONObject("settings").put(k, v ?: JSONObject.NULL) }
        publish("qtv-setting", clinic, settingsJson(clinic, rest.url("/")))
    }

    /** Drops every client's socket by restarting the router on the same port. */
    fun dropSockets() {
        stopRouter()
        startRouter()
    }

    private fun startRouter() {
        router = WampRouterBuilder().addRealm(Env.PROD.wsRealm).build().also {
            listener = SimpleWampWebsocketListener(it, URI(wsUrl), null).apply { start() }
        }
        publisher = WampClientBuilder().withConnectorProvider(NettyWampClientConnectorProvider())
            .withUri(wsUrl).withRealm(Env.PROD.wsRealm).build().apply {
                open()
                statusChanged().filter { it is WampClient.ConnectedState }.toBlocking().first()
            }
    }

    private fun stopRouter() {
        // The router says GOODBYE to every client and closes its socket.
        router?.close()
        publisher?.close()?.toBlocking()?.lastOrDefault(null)
        listener?.stop()
    }

    private fun publish(event: String, clinic: JSONObject, data: Any) {
        val kwargs = mapper.readTree(JSONObject().put("data", data).toString()) as ObjectNode
        val topic = "$event:${clinic.getJSONObject("settings").getLong("id")}"
        publisher!!.publish(topic, mapper.createArrayNode(), kwargs).toBlocking().first()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val base = url.resolve("/")!!
        val path = url.pathSegments
        if (path.first() == "files") {
            val file = File("stubs/files", path.last())
            return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else notFound()
        }
        if (path == listOf("clinics", "get-by-host")) {
            val clinic = clinics.find { it.getString("host") == url.queryParameter("host") } ?: return notFound()
            return ok(JSONObject().put("slug", clinic.getString("slug")))
        }
        val clinic = clinic(path.getOrNull(1)) ?: return notFound()
        if (path.getOrNull(2) != "registrations") return notFound()
        return when (path.getOrNull(3)) {
            "queue_settings" -> ok(settingsJson(clinic, base))
            "qtv_images" -> ok(results(clinic.getJSONArray("images").let { a ->
                (0 until a.length()).map { JSONObject().put("image", JSONObject().put("file", "$base${a.getString(it)}")) }
            }, url))
            null -> {
                val qtv = url.queryParameter("qtv")?.toBooleanStrict()
                val since = url.queryParameter("date__gte")
                val ordering = url.queryParameter("ordering")
                val list = registrations(clinic)
                    .filter { qtv == null || it.getBoolean("qtv") == qtv }
                    .filter { since == null || it.getString("date") >= since }
                    .sortedBy { it.getLong(ordering?.removePrefix("-") ?: "modified") }
                    .let { if (ordering?.startsWith("-") == true) it.reversed() else it }
                ok(results(list.map { registrationJson(clinic, it, base) }, url))
            }
            else -> notFound()
        }
    }

    private fun clinic(slug: String?) = clinics.find { it.getString("slug") == slug }

    private fun registrations(clinic: JSONObject) = clinic.getJSONArray("registrations").objects()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun settingsJson(clinic: JSONObject, base: HttpUrl) = JSONObject(clinic.getJSONObject("settings").toString()).apply {
        optJSONObject("logo")?.let { it.put("file", "$base${it.getString("file")}") }
    }

    private fun registrationJson(clinic: JSONObject, reg: JSONObject, base: HttpUrl): JSONObject {
        val seat = clinic.getJSONArray("seats").objects().find { it.getInt("id") == reg.optInt("seat", -1) }
        return JSONObject().put("pid", reg.get("pid")).put("queue_no", reg.get("queue_no")).put("patient", reg.get("patient"))
            .put("seat", seat ?: JSONObject.NULL).put("date", reg.get("date")).put("modified", reg.get("modified"))
            .put("voice_url", if (reg.isNull("voice")) JSONObject.NULL else "$base${reg.getString("voice")}")
    }

    /** A page of [items], cut to the request's page_size unless it is -1. */
    private fun results(items: List<JSONObject>, url: HttpUrl): JSONObject {
        val size = url.queryParameter("page_size")?.toInt() ?: -1
        return JSONObject().put("results", JSONArray(if (size < 0) items else items.take(size)))
    }

    private fun ok(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun notFound() = MockResponse().setResponseCode(404)
}
