/*
 * Wraps the push service's HTTP API: each public suspend method builds an endpoint from a
 * ServiceConfig's apiBaseUrl, puts its arguments in a JSONObject and passes it to getJson or
 * postJson, which move to Dispatchers.IO and call requestJson. requestJson sends the object as a
 * URL-encoded form, parses the reply as JSON, and turns a non-2xx status or a false "success" flag
 * into a failed Result carrying the server's message. Callers then map the reply into
 * LinkedServiceAccount, VersionInfo or ThreadSubscription values, filling absent fields from the
 * config, the account, fixed defaults or null. No state is kept between calls; checkThreadPage
 * alone skips requestJson to probe a page's HTTP status.
 */
package net.zendeza.push.data

import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so one instance can serve any number of calls; every public method is a suspend
 * function returning Result.
 */
class PushApiClient {
    /**
     * Tries the code against each selectable service in list order and returns the first success,
     * so it is accepted by whichever service knows it; if all fail, the error is the last
     * service's, or a fixed message when the list is empty.
     */
    suspend fun verifyLinkCode(
        linkCode: String,
        fcmToken: String,
        deviceId: String,
        appVersion: String,
    ): Result<LinkedServiceAccount> {
        var lastError: Throwable? = null
        for (service in ServiceConfigs.selectableServices) {
            val result = verifyLinkCodeForService(service, linkCode, fcmToken, deviceId, appVersion)
            if (result.isSuccess) return result
            lastError = result.exceptionOrNull()
        }
        return Result.failure(lastError ?: IllegalStateException("コードが無効、または期限切れです。"))
    }

    private suspend fun verifyLinkCodeForService(
        service: ServiceConfig,
        linkCode: String,
        fcmToken: String,
        deviceId: String,
        appVersion: String,
    ): Result<LinkedServiceAccount> {
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/link-code/verify"
        val json = JSONObject().apply {
            put("service_id", service.serviceId)
            put("link_code", linkCode)
            put("fcm_token", fcmToken)
            put("device_id", deviceId)
            put("platform", "android")
            put("app_version", appVersion)
            // trim drops the joining space when the manufacturer or model is empty.
            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        }
        // A missing "account" object becomes an empty one, so every field falls back to the
        // service config or null; apiBaseUrl also falls back when present but blank, then is
        // normalized per service.
        return postJson(url, null, json).map { response ->
            val account = response.optJSONObject("account") ?: JSONObject()
            LinkedServiceAccount(
                serviceId = service.serviceId,
                displayName = account.optString("display_name", service.displayName),
                baseUrl = account.optString("base_url", service.baseUrl),
                apiBaseUrl = account.optString("api_base_url", service.apiBaseUrl)
                    .ifBlank { service.apiBaseUrl }
                    .let { ServiceConfigs.normalizeApiBaseUrl(service.serviceId, it) },
                userId = account.optString("user_id").ifBlank { null },
                deviceAuthToken = account.optString("device_auth_token").ifBlank { null },
                linkedAt = account.optString("linked_at").ifBlank { null },
                enabled = true,
                lastSyncedAt = account.optString("last_synced_at").ifBlank { null },
            )
        }
    }

    suspend fun registerToken(
        service: ServiceConfig,
        authToken: String,
        fcmToken: String,
        deviceId: String,
        appVersion: String,
    ): Result<Unit> {
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/token/register"
        val json = JSONObject().apply {
            put("service_id", service.serviceId)
            put("fcm_token", fcmToken)
            put("device_id", deviceId)
            put("platform", "android")
            put("app_version", appVersion)
        }
        // The reply body is discarded; only success or failure matters.
        return postJson(url, authToken, json).map { }
    }

    /**
     * Same reply handling as link-code verification, but for one given service and with no link
     * code or auth token.
     */
    suspend fun registerPublicDevice(
        service: ServiceConfig,
        fcmToken: String,
        deviceId: String,
        appVersion: String,
    ): Result<LinkedServiceAccount> {
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/device/register"
        val json = JSONObject().apply {
            put("service_id", service.serviceId)
            put("fcm_token", fcmToken)
            put("device_id", deviceId)
            put("platform", "android")
            put("app_version", appVersion)
            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        }
        return postJson(url, null, json).map { response ->
            val account = response.optJSONObject("account") ?: JSONObject()
            LinkedServiceAccount(
                serviceId = service.serviceId,
                displayName = account.optString("display_name", service.displayName),
                baseUrl = account.optString("base_url", service.baseUrl),
                apiBaseUrl = account.optString("api_base_url", service.apiBaseUrl)
                    .ifBlank { service.apiBaseUrl }
                    .let { ServiceConfigs.normalizeApiBaseUrl(service.serviceId, it) },
                userId = account.optString("user_id").ifBlank { null },
                deviceAuthToken = account.optString("device_auth_token").ifBlank { null },
                linkedAt = account.optString("linked_at").ifBlank { null },
                enabled = true,
                lastSyncedAt = account.optString("last_synced_at").ifBlank { null },
            )
        }
    }

    /**
     * Uses getJson without a token; absent fields default to "1.0.0", version code 1 and
     * requiredUpdate false, the rest to empty strings or 0.
     */
    suspend fun fetchVersion(service: ServiceConfig = ServiceConfigs.find("zendeza")): Result<VersionInfo> {
        val url = "${service.apiBaseUrl.trimEnd('/')}/push-app/version"
        return getJson(url).map { json ->
            VersionInfo(
                latestVersion = json.optString("latest_version", "1.0.0"),
                latestVersionCode = json.optInt("latest_version_code", 1),
                apkUrl = json.optString("apk_url"),
                apkSize = json.optLong("apk_size"),
                sha256 = json.optString("sha256"),
                releaseNotes = json.optString("release_notes"),
                publishedAt = json.optString("published_at"),
                requiredUpdate = json.optBoolean("required_update", false),
            )
        }
    }

    suspend fun sendTest(
        service: ServiceConfig,
        authToken: String,
    ): Result<Unit> {
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/test"
        val json = JSONObject().apply {
            put("service_id", service.serviceId)
        }
        // mapCatching turns the throws below into a failed Result instead of an exception.
        return postJson(url, authToken, json).mapCatching { response ->
            val result = response.optJSONObject("result") ?: JSONObject()
            val tokenCount = result.optInt("token_count", 0)
            val results = result.optJSONArray("results") ?: JSONArray()
            // Entries that are not objects, or lack "sent", count as not sent.
            val sentAny = (0 until results.length()).any { index ->
                results.optJSONObject(index)?.optBoolean("sent", false) == true
            }
            // Checked before sentAny, so a reply with token_count 0 fails with the fixed
            // no-devices message even if results report a send.
            if (tokenCount <= 0) {
                throw IllegalStateException("通知先端末が登録されていません")
            }
            if (!sentAny) {
                // Uses the first non-blank per-result message; e.g. results
                // [{"message":""},{"message":"X"}] fail with "X", and no messages at all gives the
                // fixed fallback.
                val message = (0 until results.length())
                    .mapNotNull { results.optJSONObject(it)?.optString("message")?.takeIf(String::isNotBlank) }
                    .firstOrNull() ?: "サーバーから通知を送信できませんでした"
                throw IllegalStateException(message)
            }
        }
    }

    /**
     * All query values are URL-encoded, and a negative thread number is sent as "*".
     */
    suspend fun resolveThread(
        account: LinkedServiceAccount,
        boardName: String,
        threadNumber: Int,
    ): Result<ThreadSubscription> {
        // The endpoint comes from the config ServiceConfigs.forAccount picks, not from
        // account.apiBaseUrl directly.
        val service = ServiceConfigs.forAccount(account)
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/thread/resolve?" +
            "service_id=${account.serviceId.query()}&board_name=${boardName.query()}&thread_number=${threadNumber.toThreadNumberParam().query()}"
        // A null deviceAuthToken simply sends no Authorization header.
        return getJson(url, account.deviceAuthToken).map { response ->
            parseThreadSubscription(response.optJSONObject("thread") ?: JSONObject(), account)
        }
    }

    suspend fun subscribeThread(
        account: LinkedServiceAccount,
        boardName: String,
        threadNumber: Int,
    ): Result<ThreadSubscription> {
        val service = ServiceConfigs.forAccount(account)
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/thread-subscriptions"
        val json = JSONObject().apply {
            put("service_id", account.serviceId)
            put("board_name", boardName)
            put("thread_number", threadNumber.toThreadNumberParam())
        }
        return postJson(url, account.deviceAuthToken, json).map { response ->
            parseThreadSubscription(response.optJSONObject("subscription") ?: JSONObject(), account)
        }
    }

    suspend fun createSelfCookieLink(account: LinkedServiceAccount): Result<String> {
        val service = ServiceConfigs.forAccount(account)
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/self-cookie-link"
        val json = JSONObject().apply {
            put("service_id", account.serviceId)
        }
        return postJson(url, account.deviceAuthToken, json).mapCatching { response ->
            response.optString("url").ifBlank {
                throw IllegalStateException("設定リンクを取得できませんでした")
            }
        }
    }

    suspend fun fetchThreadSubscriptions(account: LinkedServiceAccount): Result<List<ThreadSubscription>> {
        val service = ServiceConfigs.forAccount(account)
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/thread-subscriptions?service_id=${account.serviceId.query()}"
        return getJson(url, account.deviceAuthToken).map { response ->
            val list = response.optJSONArray("subscriptions") ?: JSONArray()
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            buildList {
                for (index in 0 until list.length()) {
                    list.optJSONObject(index)?.let { parseThreadSubscription(it, account).let(::add) }
                }
            }
        }
    }

    suspend fun unsubscribeThread(
        account: LinkedServiceAccount,
        boardName: String,
        threadNumber: Int,
    ): Result<Unit> {
        val service = ServiceConfigs.forAccount(account)
        val url = "${service.apiBaseUrl.trimEnd('/')}/push/thread-subscriptions/delete"
        val json = JSONObject().apply {
            put("service_id", account.serviceId)
            put("board_name", boardName)
            put("thread_number", threadNumber.toThreadNumberParam())
        }
        return postJson(url, account.deviceAuthToken, json).map { }
    }

    /**
     * For example -1 becomes "*" and 42 becomes "42".
     */
    private fun Int.toThreadNumberParam(): String = if (this < 0) "*" else toString()

    /**
     * serviceId always comes from the account, not the reply; displayName falls back to the
     * account's when absent or blank, pageStatus to "unknown", missing numbers to 0 and missing
     * timestamps to null.
     */
    private fun parseThreadSubscription(
        json: JSONObject,
        account: LinkedServiceAccount,
    ): ThreadSubscription = ThreadSubscription(
        serviceId = account.serviceId,
        displayName = json.optString("display_name", account.displayName).ifBlank { account.displayName },
        boardName = json.optString("board_name"),
        boardTitle = json.optString("board_title"),
        threadNumber = json.optInt("thread_number"),
        title = json.optString("title"),
        url = json.optString("url"),
        postCount = json.optInt("post_count"),
        lastPostedAt = json.optString("last_posted_at").ifBlank { null },
        createdAt = json.optString("created_at").ifBlank { null },
        updatedAt = json.optString("updated_at").ifBlank { null },
        pageStatus = json.optString("page_status", "unknown").ifBlank { "unknown" },
        pageCheckedAt = json.optString("page_checked_at").ifBlank { null },
    )

    /**
     * Runs directly on Dispatchers.IO without requestJson, reading only the status code, never the
     * page body.
     */
    suspend fun checkThreadPage(url: String): Result<ThreadPageCheck> = withContext(Dispatchers.IO) {
        runCatching {
            // Non-https URLs report "unknown" without any network access.
            if (!url.startsWith("https://")) return@runCatching ThreadPageCheck("unknown")
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml")
            connection.setRequestProperty("User-Agent", "ZENDEZA Push Android")
            // A connection error while reading the status yields 0, which lands in the "unknown"
            // branch.
            val statusCode = runCatching { connection.responseCode }.getOrDefault(0)
            connection.disconnect()
            when {
                // 404 or 410 mean "not_found"; any 2xx or 3xx gives an empty status; e.g. 500 or 0
                // gives "unknown".
                statusCode == 404 || statusCode == 410 -> ThreadPageCheck("not_found", statusCode)
                statusCode in 200..399 -> ThreadPageCheck("", statusCode)
                else -> ThreadPageCheck("unknown", statusCode)
            }
        }.recover {
            // Any other exception, such as a malformed URL, also gives "unknown", with no status
            // code.
            ThreadPageCheck("unknown")
        }
    }
    /**
     * URLEncoder form-encodes, so "a b" becomes "a+b".
     */
    private fun String.query(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    /**
     * Builds "key=value" pairs in the JSONObject's key order, encoding both sides; e.g.
     * {"device_name":"A B"} becomes "device_name=A+B", and a null value becomes an empty string.
     */
    private fun JSONObject.toFormBody(): ByteArray {
        val buffer = mutableListOf<String>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)?.toString().orEmpty()
            buffer += "${key.query()}=${value.query()}"
        }
        return buffer.joinToString("&").toByteArray(Charsets.UTF_8)
    }

    /**
     * Both wrappers only move the blocking requestJson onto Dispatchers.IO; requestJson itself is
     * not suspend.
     */
    private suspend fun getJson(
        url: String,
        bearerToken: String? = null,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        requestJson("GET", url, bearerToken, null)
    }

    private suspend fun postJson(
        url: String,
        bearerToken: String? = null,
        body: JSONObject,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        requestJson("POST", url, bearerToken, body)
    }

    /**
     * runCatching wraps every failure, from a bad URL to a network timeout to the throw at the
     * end, in a failed Result.
     */
    private fun requestJson(
        method: String,
        rawUrl: String,
        bearerToken: String?,
        body: JSONObject?,
    ): Result<JSONObject> = runCatching {
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        // A null or blank token leaves the header out, so public endpoints can share this path.
        if (!bearerToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $bearerToken")
        }
        // Only postJson passes a body; the JSON object is sent as a form, not as JSON text.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            connection.outputStream.use { output ->
                output.write(body.toFormBody())
            }
        }
        // For error statuses the error stream is read so the server's JSON message can surface; if
        // it is null, inputStream throws on an error status and runCatching records that.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }
        val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
        val text = reader.use(BufferedReader::readText)
        // A blank body parses as "{}"; a body that is not JSON is replaced by an object with
        // success false and a message that includes the status code.
        val json = runCatching {
            JSONObject(text.ifBlank { "{}" })
        }.getOrElse {
            JSONObject().apply {
                put("success", false)
                put("message", "通信に失敗しました（HTTP ${connection.responseCode}")
            }
        }
        // Fails on a non-2xx status or an explicit "success": false; an absent flag counts as
        // success. E.g. 200 with {"success":false,"message":"m"} fails with "m", and 500 with {}
        // fails with the default message.
        if (connection.responseCode !in 200..299 || !json.optBoolean("success", true)) {
            throw IllegalStateException(json.optString("message", "通信に失敗しました"))
        }
        json
    }
}
