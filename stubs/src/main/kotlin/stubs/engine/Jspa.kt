// Stands in for the holly-engine host (not part of this project): its audio link to JSPA. It asks
// the JSPA at the linked address for its state (GET /state, as the JSPA stand-in in stubs/jspa/
// answers) and reads the answer; the engine keeps the last one.
package stubs.engine

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** JSPA's default port, for an address typed without one. */
const val JSPA_PORT = 9870

/** One parameter JSPA exposes, with its range and its value now. */
class JspaValue(
    val key: String, val name: String, val module: String, val kind: String,
    val readOnly: Boolean, val unit: String, val min: Double, val max: Double, val value: Double,
) {
    /** Where the value stands in its range, 0..1; a switch is 0 or 1. */
    fun norm(): Double = when {
        kind == "bool" -> if (value >= 0.5) 1.0 else 0.0
        max > min -> ((value - min) / (max - min)).coerceIn(0.0, 1.0)
        else -> 0.0
    }

    /** The fields `jspaParams` carries. */
    fun table() = buildJsonObject {
        put("key", key); put("name", name); put("module", module); put("kind", kind)
        put("readOnly", readOnly); put("unit", unit)
    }
}

/** A sample a JSPA channel plays: its name and the words that tell its feel. */
class JspaSample(val uid: String, val name: String, val sentence: String, val words: List<String>) {
    fun json() = buildJsonObject {
        put("uid", uid); put("name", name); put("sentence", sentence)
        putJsonArray("words") { words.forEach { add(it) } }
    }
}

/** One JSPA channel: the sample it plays (null: idle) and the modules of its chain that are on. */
class JspaChannel(val sample: JspaSample?, val engaged: List<String>)

/** What a JSPA said when last asked. */
class JspaState(
    val engine: String, val bpm: Double, val onsetCount: Long,
    val channels: List<JspaChannel>, val params: List<JspaValue>,
) {
    fun param(key: String) = params.firstOrNull { it.key == key }

    companion object {
        /** Reads a /state answer; null when it is not one. */
        fun parse(text: String): JspaState? = runCatching {
            val o = Json.parseToJsonElement(text) as JsonObject
            val channels = (o["channels"] as JsonArray).map { e ->
                val c = e as JsonObject
                val s = c["sample"] as? JsonObject
                JspaChannel(
                    s?.let { JspaSample(it.str("uid") ?: "", it.str("name") ?: "", it.str("sentence") ?: "",
                        (it["words"] as? JsonArray)?.mapNotNull { w -> w.strOrNull() } ?: emptyList()) },
                    (c["engaged"] as? JsonArray)?.mapNotNull { it.strOrNull() } ?: emptyList(),
                )
            }
            val params = (o["params"] as JsonArray).map { e ->
                val p = e as JsonObject
                JspaValue(p.str("key")!!, p.str("name") ?: "", p.str("module") ?: "", p.str("kind") ?: "float",
                    p.bool("readOnly") ?: false, p.str("unit") ?: "", p.num("min") ?: 0.0, p.num("max") ?: 1.0,
                    p.num("value") ?: 0.0)
            }
            JspaState(o.str("engine") ?: "JSPA", o.num("bpm") ?: 0.0, (o.num("onsetCount") ?: 0.0).toLong(), channels, params)
        }.getOrNull()
    }
}

private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(800)).build()

/** "host", "host:port" or "ws://host:port/" as the http base of that JSPA. */
fun jspaBase(address: String): String {
    val bare = address.trim().substringAfter("://").trimEnd('/')
    return "http://" + if (':' in bare) bare else "$bare:$JSPA_PORT"
}

/** An answer that is not a JSPA state. */
class Unreadable : Exception("its answer could not be read")

/** Asks the JSPA at [address] for its state: the answer, or why there is none. */
fun askJspa(address: String): Result<JspaState> = runCatching {
    val request = HttpRequest.newBuilder(URI(jspaBase(address) + "/state")).timeout(Duration.ofSeconds(2)).GET().build()
    val answer = http.send(request, HttpResponse.BodyHandlers.ofString())
    if (answer.statusCode() != 200) throw IllegalStateException("it answered ${answer.statusCode()}")
    JspaState.parse(answer.body()) ?: throw Unreadable()
}

/** Why an address gave no state, in a few words. */
fun refusalOf(e: Throwable): String = when (e) {
    is java.net.ConnectException -> "nothing answers there"
    is java.net.http.HttpTimeoutException -> "no answer in time"
    is java.net.UnknownHostException, is java.nio.channels.UnresolvedAddressException -> "no such host"
    else -> e.message ?: e.javaClass.simpleName
}
