package uk.callevo.holly.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The JVM PassHttp: plain JDK http.client.
 * Bearer tokens ride as an Authorization header, never in the URL. Blocking calls run on
 * Dispatchers.IO so the calling coroutine never parks its worker.
 */
object JvmPassHttp : PassHttp {
    /**
     * One shared client for all calls; a connect that takes longer than 2.5 s fails.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(2500))
        .build()

    override suspend fun post(url: String, body: String, bearer: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val builder = HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofMillis(8_000))
                .header("Content-Type", "application/json")
            if (bearer != null) builder.header("Authorization", "Bearer $bearer")
            val req = builder.POST(HttpRequest.BodyPublishers.ofString(body)).build()
            // send() blocks until the response is complete.
            val res = http.send(req, HttpResponse.BodyHandlers.ofString())
            // Non-2xx statuses come back as values rather than exceptions; the caller must check
            // the code.
            res.statusCode() to res.body()
        }
}
