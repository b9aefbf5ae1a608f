package uk.callevo.holly.shell

/** The one network seam the pass handshake needs: POST JSON, get status + body back. */
interface PassHttp {
    /** [bearer] rides as an `Authorization: Bearer` header when non-null - never in the URL. */
    suspend fun post(url: String, body: String, bearer: String?): Pair<Int, String>
}
