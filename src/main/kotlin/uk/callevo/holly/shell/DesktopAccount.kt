package uk.callevo.holly.shell

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Server public keys allowed to sign a pass. */
val PASS_KEYS: List<String> = listOf(
    "MCowBQYDK2VwAyEAIpS6s/JYzM2acIJ7KWTzRAFlGlg9WaG30YvVV7iON0c=",
)

private val AUTH_HOST = System.getenv("HOLLY_AUTH_BASE")
    ?.takeIf { it.isNotBlank() }?.trimEnd('/')
    ?: "https://auth.exampledev.example"
const val PASS_APP = "holly"
private val json = Json { ignoreUnknownKeys = true }

/**
 * Read a pass with nothing but the server's public key. Ed25519 verified against the pinned keys,
 * then the pass body checked for this app and for a real user account. Returns null for anything
 * else, including a forged pass.
 */
fun readPass(signed: SignedPass, keys: List<String> = PASS_KEYS, app: String = PASS_APP): Pass? {
    // One matching key is enough. A malformed key or signature counts as a failed check rather
    // than throwing, so the next key is still tried.
    val ok = keys.any { key ->
        runCatching {
            val pub = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
            val ver = Signature.getInstance("Ed25519")
            ver.initVerify(pub)
            // The signature covers the encoded pass text exactly as received, so it is checked
            // before anything is decoded.
            ver.update(signed.pass.toByteArray(Charsets.US_ASCII))
            ver.verify(Base64.getUrlDecoder().decode(signed.sig))
        }.getOrDefault(false)
    }
    if (!ok) return null
    val doc = runCatching {
        // Text that decodes to valid JSON but not to an object is rejected as well.
        json.parseToJsonElement(String(Base64.getUrlDecoder().decode(signed.pass))) as? JsonObject
    }.getOrNull() ?: return null
    fun s(k: String) = (doc[k] as? JsonPrimitive)?.contentOrNull
    // A missing or non-integer v fails this check, as does a pass issued for another app.
    if (!(doc["v"] as? JsonPrimitive)?.intOrNull.let { it == 1 } || s("app") != app) return null
    // A blank user id is treated the same as a missing one.
    val user = s("user")?.takeIf { it.isNotBlank() } ?: return null
    // Feature entries that are nested values or JSON null are dropped, and duplicates collapse in
    // the set.
    return Pass(
        user = user,
        name = s("name"),
        email = s("email"),
        app = app,
        features = (doc["features"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet(),
        issuedAt = s("issuedAt") ?: "",
    )
}

/** Where the signed-in session persists, in the shared folder under the user's home. */
fun accountFile(home: File = File(System.getProperty("user.home"))) =
    File(home, ".exampledev/holly/account.json")

/** The stored token must look like an account token (mm_); anything else is rejected, likewise any doc without a full pass. */
internal fun readStored(file: File): Stored? {
    // A missing or unreadable file, or malformed JSON, yields null instead of throwing.
    val doc = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull() ?: return null
    fun s(k: String) = (doc[k] as? JsonPrimitive)?.contentOrNull
    val token = s("token")?.takeIf { it.startsWith("mm_") } ?: return null
    val pass = s("pass") ?: return null
    val sig = s("sig") ?: return null
    return Stored(token, SignedPass(pass, sig))
}

/** Open a URL in the system browser via Desktop, with an xdg-open fallback. */
internal fun openInBrowser(url: String) {
    // Both checks are needed because browse throws where the BROWSE action is unsupported.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
    } else {
        // The launched process is not waited on.
        ProcessBuilder("xdg-open", url).start()
    }
}

/**
 * The desktop account: a token kept in a file the user alone can read, and the pass it
 * buys - kept the same way, so a restart has something to show before the network has.
 *
 * The file holds a credential, so it is written atomically and held to its owner.
 *
 * @param http the HTTP client for the sign-in service.
 * @param keys the keys passes are verified against.
 * @param open opens the verification page; failing to (for example, on a machine with
 * no browser wired up) is not fatal, because the link is also shown to the user.
 */
class DesktopAccount(
    private val scope: CoroutineScope,
    private val file: File = accountFile(),
    private val http: PassHttp = JvmPassHttp,
    private val keys: List<String> = PASS_KEYS,
    private val open: (String) -> Unit = ::openInBrowser,
    private val clientName: String =
        "Holly on " + runCatching { java.net.InetAddress.getLocalHost().hostName }
            .getOrElse { "this machine" },
    private val app: String = "holly",
) : Account {

    private val _state = MutableStateFlow(AccountState())
    override val state: StateFlow<AccountState> = _state
    private var token: String? = null
    private var waiting: Job? = null

    init {
        // Show yesterday's pass until today's arrives.
        if (file.isFile) {
            readStored(file)?.let { stored ->
                token = stored.token
                // The token is kept even if the stored pass no longer verifies, so renew can still
                // fetch a fresh one.
                _state.value = AccountState(pass = readPass(stored.signed, keys, app))
            }
        }
    }

    fun renew() {
        val saved = token ?: return
        scope.launch(Dispatchers.IO) {
            try {
                keep(saved, issue(saved))
            } catch (c: CancellationException) {
                // Rethrown so that cancelSignIn and signOut can stop this job; the generic catch
                // below would otherwise swallow the cancellation.
                throw c
            } catch (e: PassRefusal) {
                // Offline is not a sign-out: the account is only dropped when auth
                // says the sign-in was withdrawn.
                if (e.status == 401) forget("This app's sign-in was withdrawn - sign in again.")
            } catch (_: Exception) {
                // Any other failure leaves the stored pass as it is.
            }
        }
    }

    override fun signIn() {
        // A second request while one is waiting is ignored.
        if (waiting?.isActive == true) return
        waiting = scope.launch(Dispatchers.IO) {
            try {
                _state.update { it.copy(problem = null) }

                val started = http.post(
                    "$AUTH_HOST/api/cli/device",
                    buildJsonObject {
                        put("client_name", clientName)
                        put("app", app)
                        put("scopes", buildJsonArray { add("*"); add("!google") })
                    }.toString(),
                    bearer = null,
                )
                // A body that is not a JSON object reads as no fields.
                val answer = runCatching { json.parseToJsonElement(started.second) as JsonObject }.getOrNull()
                fun str(k: String): String? = (answer?.get(k) as? JsonPrimitive)?.contentOrNull
                fun int(k: String): Int? = (answer?.get(k) as? JsonPrimitive)?.intOrNull
                val code = str("device_code")
                val page = str("verification_uri_complete")
                    ?: str("verification_uri")
                // A 2xx without a device code or link is also refused, and the message still
                // carries the status.
                if (started.first !in 200..299 || code == null || page == null) {
                    throw IllegalStateException(
                        "the sign-in service answered ${started.first}"
                    )
                }
                // A missing interval means 5 s; 0 becomes 1 and 60 becomes 30.
                val pause = (int("interval") ?: 5).coerceIn(1, 30)
                // A missing expiry means 600 s; with a 5 s pause that is at most 120 polls.
                val lifetime = (int("expires_in") ?: 600).coerceIn(30, 1800)
                _state.update { it.copy(signingIn = SignIn(str("user_code") ?: "", page)) }

                // The link is always shown: a browser can be missing, or the wrong one
                // - the machine's default may be somewhere else logged in as someone else.
                runCatching { open(page) }

                var waited = 0
                // Only the pauses count towards the lifetime, not the time each request takes.
                while (waited < lifetime) {
                    delay(pause * 1000L)
                    waited += pause
                    val redeemed = http.post(
                        "$AUTH_HOST/api/cli/token",
                        buildJsonObject {
                            put("device_code", code)
                            put("client_name", clientName)
                        }.toString(),
                        bearer = null,
                    )
                    val body = runCatching { json.parseToJsonElement(redeemed.second) as JsonObject }.getOrNull()
                    val access = (body?.get("access_token") as? JsonPrimitive)?.contentOrNull
                    if (redeemed.first in 200..299 && access != null) {
                        keep(access, issue(access))
                        return@launch
                    }
                    // Only authorization_pending keeps polling; every other error, or none at all,
                    // ends the wait.
                    when ((body?.get("error") as? JsonPrimitive)?.contentOrNull) {
                        "authorization_pending" -> {}
                        else -> throw IllegalStateException(
                            "the code ran out before it was approved"
                        )
                    }
                }
                throw IllegalStateException("the code ran out before it was approved")
            } catch (c: CancellationException) {
                // Rethrown so cancelling ends the wait quietly instead of posting a "Not signed
                // in" message.
                throw c
            } catch (e: Exception) {
                _state.update { it.copy(problem = "Not signed in: ${e.message ?: "no answer"}") }
            } finally {
                // Runs on success, failure and cancel alike, so the code and link never stay on
                // screen after the wait ends.
                _state.update { it.copy(signingIn = null) }
            }
        }
    }

    override fun cancelSignIn() {
        waiting?.cancel()
    }

    override fun signOut() {
        waiting?.cancel()
        forget(null)
    }

    /** Exchanges the token for a signed pass from the sign-in service. */
    private suspend fun issue(token: String): SignedPass {
        val reply = http.post(
            "$AUTH_HOST/api/pass",
            buildJsonObject { put("app", app) }.toString(),
            bearer = token,
        )
        val body = runCatching { json.parseToJsonElement(reply.second) as JsonObject }.getOrNull()
        fun str(k: String): String? = (body?.get(k) as? JsonPrimitive)?.contentOrNull
        if (reply.first !in 200..299) {
            throw PassRefusal(
                reply.first,
                (body?.get("error_description") as? JsonPrimitive)?.contentOrNull
                    ?: "the sign-in service answered ${reply.first}",
            )
        }
        val signed = str("pass")
            ?: throw PassRefusal(502, "the sign-in service sent no pass")
        return SignedPass(signed, str("sig").orEmpty())
    }

    private fun keep(token: String, signed: SignedPass) {
        // Checked before anything is written, so a pass that fails verification never replaces the
        // stored one.
        val pass = readPass(signed, keys, app)
            ?: throw PassRefusal(502, "the pass is not one this build can verify")

        file.parentFile?.mkdirs()
        // Staged beside the target so the move stays on one filesystem, which ATOMIC_MOVE needs.
        val staged = File(file.parentFile, "${file.name}.tmp")
        staged.writeText(
            buildJsonObject {
                put("token", token)
                put("pass", signed.pass)
                put("sig", signed.sig)
            }.toString(),
        )
        // Set before the move so the credential is never in place with wider access; ignored where
        // the filesystem has no POSIX permissions.
        runCatching {
            java.nio.file.Files.setPosixFilePermissions(
                staged.toPath(),
                java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"),
            )
        }
        java.nio.file.Files.move(
            staged.toPath(),
            file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
        // Memory changes only after the file is in place; if writing throws, the old token and
        // pass stay.
        this.token = token
        _state.update { it.copy(pass = pass, problem = null) }
    }

    private fun forget(message: String?) {
        token = null
        // A failed delete is ignored; memory is still cleared.
        runCatching { file.delete() }
        _state.value = AccountState(problem = message)
    }

}
