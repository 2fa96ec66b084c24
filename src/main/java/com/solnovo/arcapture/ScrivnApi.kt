package com.solnovo.arcapture

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for Scrivn's device routes. Calls that need it carry this phone's
 * token as a bearer.
 */
class ScrivnApi(
    private val origin: String,
    private val token: String? = null,
) : SendQueue.Port {

    data class Account(
        val token: String,
        val organizationName: String,
        val userName: String,
    )

    /** The account behind the stored token, from `GET /api/device/me`. */
    data class Me(
        val organizationName: String,
        val userName: String,
        val email: String,
        val allowance: Allowance?,
    )

    /**
     * The account's plug-in scan balance, as the server reports it.
     */
    data class Allowance(
        val plan: String?,
        val unlimited: Boolean,
        val used: Int,
        val limit: Int?,
        /** The reset date, or "". */
        val resetsAt: String,
        /** The server's one-line reading, ready to show. */
        val summary: String,
    )

    data class ClaimItem(
        val id: String,
        val customerName: String,
        val jobNumber: String,
        val address: String,
        val insurer: String,
        val status: String,
        val updatedAt: String,
        val mine: Boolean,
        val roomNames: List<String>,
    ) {
        /** The customer name, or a placeholder when it is blank. */
        val title: String get() = customerName.ifBlank { "Unnamed claim" }

        /** The address, or the job number when there is no address. */
        val subtitle: String get() = address.ifBlank { jobNumber }
    }

    /** What `POST /api/device/scans` answers once Scrivn has the whole capture. */
    data class Sent(
        val claimId: String,
        val url: String,
        val created: Boolean,
        val scanId: String,
        val roomCount: Int,
        val notes: List<String>,
        /** What is left afterwards. Null when the server sent none. */
        val allowance: Allowance? = null,
    )

    /** What `POST /api/device/signin` hands back. */
    data class SignedIn(
        val token: String,
        val organizationName: String,
        val userName: String,
        val email: String,
        val allowance: Allowance?,
    )

    /** A failed call: the HTTP status (0 when there was none) and a sentence to show. */
    class Failure(val status: Int, message: String, val allowance: Allowance? = null) : Exception(message)

    /** Exchanges a pairing code for this phone's token and account, or says why not. */
    fun pair(code: String, deviceName: String): Account {
        val body = JSONObject()
            .put("code", code)
            .put("deviceName", deviceName)
            .toString()
        /**
         * Pairing runs before there is a token, so it sends no bearer.
         */
        return parseAccount(call("POST", "/api/device/pair", body, bearer = false))
    }

    /** The organization and user names behind the stored token. */
    fun me(): Pair<String, String> = parseMe(call("GET", "/api/device/me", null, bearer = true))

    /**
     * Signs in with email and password, creating this phone's own token.
     * Called before there is a token to call with, so it sends no bearer.
     */
    fun signIn(email: String, password: String, deviceName: String): SignedIn =
        parseSignedIn(call("POST", "/api/device/signin", signInBody(email, password, deviceName), bearer = false))

    /**
     * Whether this deployment lets the phone create its own account, with the
     * server's message.
     */
    fun signupOpen(): Pair<Boolean, String> {
        val response = call("GET", "/api/device/signup", null, bearer = false)
        return try {
            // A missing "open" reads as closed.
            val o = JSONObject(response)
            Pair(o.optBoolean("open", false), o.text("message"))
        } catch (e: JSONException) {
            throw Failure(0, UNREACHABLE)
        }
    }

    /**
     * Creates an account.
     */
    fun signUp(email: String, password: String, fullName: String) {
        // The reply body is discarded; any 2xx counts as success.
        call("POST", "/api/device/signup", signUpBody(email, password, fullName), bearer = false)
    }

    /** The account behind this phone, with the plug-in allowance. */
    fun account(): Me = parseAccountInfo(call("GET", "/api/device/me", null, bearer = true))

    /**
     * Takes one scan off the account for [captureId], returning what is left.
     */
    fun useScan(captureId: String): Allowance {
        val response = call(
            "POST",
            "/api/device/scans/use",
            JSONObject().put("captureId", captureId).toString(),
            bearer = true,
        )
        return try {
            // A success reply without an allowance is treated like an unreadable body.
            allowanceIn(JSONObject(response)) ?: throw JSONException("no allowance")
        } catch (e: JSONException) {
            throw Failure(0, UNREACHABLE)
        }
    }

    /** Ends this phone's token, so its bearer stops working. */
    fun signOut() {
        // "{}" gives the POST a body and a content type.
        call("POST", "/api/device/signout", "{}", bearer = true)
    }

    /**
     * Deletes the account, confirmed by the password.
     */
    fun deleteAccount(password: String) {
        call(
            "POST",
            "/api/device/account/delete",
            JSONObject().put("password", password).toString(),
            bearer = true,
        )
    }

    /** The claims this phone can see. */
    fun claims(): List<ClaimItem> = parseClaims(claimsText())

    /**
     * The bare claims response.
     */
    fun claimsText(): String = call("GET", "/api/device/claims", null, bearer = true)

    /**
     * Sends one finished capture through `/api/device/scans`.
     */
    override fun sendScan(captureJson: String, claimId: String?, captureId: String, capturedAt: String, level: Int): Sent {
        // Capture JSON that does not parse fails here with status 0 and its own sentence, before
        // any request is made.
        val body = try {
            requestBody(captureJson, claimId, captureId, capturedAt, level)
        } catch (e: JSONException) {
            throw Failure(0, "The capture could not be encoded for Scrivn.")
        }
        return parseSent(call("POST", "/api/device/scans", body, bearer = true))
    }

    /**
     * Sends photograph [n] of a scan as raw JPEG bytes.
     */
    override fun sendPhoto(scanId: String, n: Int, jpeg: ByteArray) {
        // The photo index travels in the query and the body is the JPEG bytes alone.
        call(
            "POST", "/api/device/scans/$scanId/photos?n=$n", null,
            bearer = true, raw = jpeg, rawType = "image/jpeg",
        )
    }

    /**
     * Asks Scrivn to trace one exterior side.
     *
     * Slower than anything else the phone asks for, so it takes the trace
     * timeout rather than the read timeout.
     */
    fun traceSide(requestJson: String): String = call(
        "POST", "/api/device/exterior/trace", requestJson,
        bearer = true, readTimeoutMs = TRACE_READ_TIMEOUT_MS,
    )

    /**
     * Sends one report through the device route, with the token when there
     * is one. Returns the created report's id.
     */
    fun sendReport(body: String): String {
        // Without a token the report goes out unauthenticated instead of failing with NOT_PAIRED.
        val response = call("POST", "/api/device/reports", body, bearer = token != null)
        return try {
            JSONObject(response).getString("id")
        } catch (e: JSONException) {
            throw Failure(0, UNREACHABLE)
        }
    }

    /**
     * Raw bytes ([raw]) travel as the body instead of [body] text.
     */
    private fun call(
        method: String,
        path: String,
        body: String?,
        bearer: Boolean,
        raw: ByteArray? = null,
        rawType: String? = null,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): String {
        // A call that needs a bearer fails here with 401 when there is no token, before any
        // connection is opened, so nothing reaches the network.
        val bearerToken = if (bearer) token ?: throw Failure(401, NOT_PAIRED) else null

        // A malformed origin or path fails here and reads as UNREACHABLE, not as a separate error.
        val connection = try {
            (URL("$origin$path").openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw Failure(0, UNREACHABLE)
        }

        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer $bearerToken")

            (raw ?: body?.toByteArray(Charsets.UTF_8))?.let { out ->
                connection.doOutput = true
                // Raw bytes without a rawType go out as application/octet-stream. Text bodies are
                // always JSON.
                connection.setRequestProperty(
                    "Content-Type",
                    if (raw != null) rawType ?: "application/octet-stream"
                    else "application/json; charset=utf-8",
                )
                // The length is the UTF-8 byte count, not the character count. A fixed length
                // sends a Content-Length header instead of chunking the body.
                connection.setFixedLengthStreamingMode(out.size)
                connection.outputStream.use { it.write(out) }
            }

            // Reading the status is what sends the request, so connect and write failures surface
            // here as IOException and become UNREACHABLE.
            val status = connection.responseCode
            // The status is logged before the body is read.
            CaptureLog.d(TAG, "$method $path -> $status")
            // Anything outside 2xx, 3xx included, becomes a Failure.
            val ok = status in 200..299
            // The error stream can be null on a failed status; readAll turns that into "", and
            // parseError then names the bare status.
            val response = readAll(if (ok) connection.inputStream else connection.errorStream)
            if (!ok) {
                // A 401 shows the server's own sentence when it sent one, and otherwise falls back
                // to NOT_PAIRED, the same text as a missing token.
                if (status == 401) throw Failure(401, serverSentence(response) ?: NOT_PAIRED)
                // Only a 402 carries an allowance, so the caller can show what is left of the
                // balance alongside the refusal.
                throw Failure(
                    status,
                    parseError(response, status),
                    allowance = if (status == 402) allowanceOf(response) else null,
                )
            }
            return response
        } catch (e: IOException) {
            // Any I/O failure reads as an unreachable service.
            throw Failure(0, UNREACHABLE)
        } finally {
            // This runs on success, on every Failure thrown above and on I/O errors alike.
            connection.disconnect()
        }
    }

    private fun readAll(stream: InputStream?): String =
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

    companion object {
        private const val TAG = "ScrivnApi"

        /**
         * The connect timeout is the same for every call; only the read timeout varies.
         */
        const val CONNECT_TIMEOUT_MS = 15_000

        /**
         * Sized for the cloud edge-trace, the slowest call this phone makes.
         */
        const val TRACE_READ_TIMEOUT_MS = 180_000

        // The read timeout for every other call.
        const val READ_TIMEOUT_MS = 30_000

        const val NOT_PAIRED = "This phone is not paired."
        const val UNREACHABLE = "Could not reach Scrivn. Check the connection and try again."

        /** Reads the pair reply. */
        fun parseAccount(json: String): Account = read(json) {
            // The token is required. The organization and user names default to "".
            Account(
                token = it.getString("token"),
                organizationName = it.name("organization"),
                userName = it.name("user"),
            )
        }

        /** Names the account behind a token the server still accepts. */
        fun parseMe(json: String): Pair<String, String> = read(json) {
            Pair(it.name("organization"), it.name("user"))
        }

        fun parseSignedIn(json: String): SignedIn = read(json) {
            SignedIn(
                token = it.getString("token"),
                organizationName = it.name("organization"),
                userName = it.name("user"),
                email = it.text("email"),
                allowance = allowanceIn(it),
            )
        }

        fun parseAccountInfo(json: String): Me = read(json) {
            Me(
                organizationName = it.name("organization"),
                userName = it.name("user"),
                email = it.text("email"),
                allowance = allowanceIn(it),
            )
        }

        /**
         * The plug-in allowance out of an account-shaped response, or null
         * when there is none or it has no summary.
         */
        fun allowanceIn(o: JSONObject): Allowance? {
            // An allowance with no summary is dropped whole, since the summary is what gets shown.
            val allowance = o.optJSONObject("allowance") ?: return null
            val summary = allowance.text("summary")
            if (summary.isEmpty()) return null
            return Allowance(
                plan = allowance.text("plan").ifEmpty { null },
                unlimited = allowance.optBoolean("unlimited", false),
                used = allowance.optInt("used", 0),
                limit = if (allowance.isNull("limit") || !allowance.has("limit")) null else allowance.optInt("limit"),
                resetsAt = allowance.text("resetsAt"),
                summary = summary,
            )
        }

        /**
         * The allowance in an error body, or null when it has none.
         */
        fun allowanceOf(json: String?): Allowance? {
            if (json.isNullOrBlank()) return null
            return try {
                allowanceIn(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * The sign-in body, with the email trimmed.
         */
        fun signInBody(email: String, password: String, deviceName: String): String =
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("deviceName", deviceName)
                .toString()

        /**
         * The sign-up body, with the email and full name trimmed.
         */
        fun signUpBody(email: String, password: String, fullName: String): String =
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("fullName", fullName.trim())
                .toString()

        /** Pulls the `{ "error": ... }` sentence out of a body, or names the status. */
        fun parseError(json: String?, status: Int): String =
            serverSentence(json) ?: "Scrivn answered $status."

        /**
         * Builds the capture body, attributing it to [claimId] or nothing.
         * The claimId key is always present, as JSON null when there is no claim.
         */
        fun requestBody(captureJson: String, claimId: String?, captureId: String, capturedAt: String, level: Int): String =
            JSONObject()
                .put("claimId", claimId ?: JSONObject.NULL)
                .put("capture", JSONObject(captureJson))
                .put("captureId", captureId)
                .put("capturedAt", capturedAt)
                .put("level", level)
                .toString()

        /** The sentence of an `{ "error": ... }` body, if it has a non-blank one. */
        private fun serverSentence(json: String?): String? {
            if (json.isNullOrBlank()) return null
            return try {
                val o = JSONObject(json)
                // The isNull check comes first because optString hands back the literal "null" for
                // a JSON null. A blank sentence counts as none.
                if (o.isNull("error")) null else o.optString("error", "").ifBlank { null }
            } catch (e: JSONException) {
                null
            }
        }

        /** Parses a claims response. */
        fun parseClaims(json: String): List<ClaimItem> = read(json) {
            // A reply without a claims array fails as UNREACHABLE rather than as an empty list.
            val array = it.getJSONArray("claims")
            (0 until array.length()).map { i ->
                val claim = array.getJSONObject(i)
                ClaimItem(
                    id = claim.getString("id"),
                    customerName = claim.text("customerName"),
                    jobNumber = claim.text("jobNumber"),
                    address = claim.text("address"),
                    insurer = claim.text("insurer"),
                    status = claim.text("status"),
                    updatedAt = claim.text("updatedAt"),
                    mine = claim.optBoolean("mine", false),
                    roomNames = claim.optJSONArray("roomNames").strings(),
                )
            }
        }

        /** Parses a capture response. */
        fun parseSent(json: String): Sent = read(json) {
            // The claim id comes from the reply's "id" key. id and url are required, the rest
            // default.
            Sent(
                claimId = it.getString("id"),
                url = it.getString("url"),
                created = it.optBoolean("created", false),
                scanId = it.text("scanId"),
                roomCount = it.optInt("roomCount", 0),
                notes = it.optJSONArray("notes").strings(),
                allowance = allowanceIn(it),
            )
        }

        /**
         * getString and getJSONArray throw on missing keys, so a body lacking a required field
         * fails the same way as one that is not JSON.
         */
        private fun <T> read(json: String, parse: (JSONObject) -> T): T = try {
            parse(JSONObject(json))
        } catch (e: JSONException) {
            // A body that is not the expected JSON reads as an unreachable service.
            throw Failure(0, UNREACHABLE)
        }

        /**
         * A missing object or name reads as "", so a reply without organization or user still
         * parses.
         */
        private fun JSONObject.name(key: String): String = optJSONObject(key)?.text("name").orEmpty()

        /**
         * An absent key and a JSON null both read as "", never as the string "null".
         */
        private fun JSONObject.text(key: String): String =
            if (isNull(key)) "" else optString(key, "")

        // A present-but-null array entry reads back as the literal string
        // "null" through optString. Skip nulls rather than invent an entry
        // the server never sent.
        private fun JSONArray?.strings(): List<String> {
            if (this == null) return emptyList()
            // Null entries are skipped, so the result can be shorter than the array and its
            // indices can shift.
            return (0 until length()).mapNotNull { if (isNull(it)) null else optString(it, "") }
        }
    }
}
