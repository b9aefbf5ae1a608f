package uk.callevo.holly.shell

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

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
        val sign = token ?: return
        scope.launch(Dispatchers.IO) {
            try {
                keep(sign, issue(sign))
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
                _state.update { it.copy(message = null) }

                val started = http.post(
                    "https://auth.holly.example/api/cli/device",
                    buildJsonObject {
                        put("client_name", clientName)
                        put("app", app)
                        put("scopes", buildJsonArray { add("*"); add("!google") })
                    }.toString(),
                    token = null,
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
                _state.update { it.copy(signIn = SignIn(str("user_code") ?: "", page)) }

                // The link is always shown: a browser can be missing, or the wrong one
                // - the machine's default may be somewhere else logged in as someone else.
                runCatching { open(page) }

                var waited = 0
                // Only the pauses count towards the lifetime, not the time each request takes.
                while (waited < lifetime) {
                    delay(pause * 1000L)
                    waited += pause
                    val redeemed = http.post(
                        "https://auth.holly.example/api/cli/token",
                        buildJsonObject {
                            put("device_code", code)
                            put("client_name", clientName)
                        }.toString(),
                        token = null,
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
                _state.update { it.copy(message = "Not signed in: ${e.message ?: "no answer"}") }
            } finally {
                // Runs on success, failure and cancel alike, so the code and link never stay on
                // screen after the wait ends.
                _state.update { it.copy(signIn = null) }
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
            "https://auth.holly.example/api/pass",
            buildJsonObject { put("app", app) }.toString(),
            token = token,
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
        _state.update { it.copy(pass = pass, message = null) }
    }

    private fun forget(message: String?) {
        token = null
        // A failed delete is ignored; memory is still cleared.
        runCatching { file.delete() }
        _state.value = AccountState(message = message)
    }

}
