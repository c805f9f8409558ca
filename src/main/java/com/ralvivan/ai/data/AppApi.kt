/*
 * AppApi calls a JSON HTTP server through OkHttp, running its work on the IO dispatcher. Every
 * public method goes through requestApi, which tries each base URL in turn. It returns the raw
 * body of the first 2xx response, or throws the last error it recorded. Callers parse that body as
 * an ApiResponse and, on success, convert its data field into a typed object. They turn every
 * failure into Result.failure or UpdateResult.Error instead of throwing.
 */
package com.ralvivan.ai.data

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AppApi {

    /**
     * The list order is the fallback order; with a single entry, one failure goes straight to the
     * final throw.
     */
    companion object {
        // 仅通过 HTTPS 访问服务器
        private val BASE_URLS = listOf(
            "https://app-server.example/api/index.php"
        )
    }

    /**
     * Each AppApi instance builds its own client, shared by all its requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    private val gson  = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ── 内部请求（支持 GET/POST，多地址降级） ─────────────────────

    private suspend fun requestApi(
        action: String,
        method: String = "GET",
        bodyJson: String? = null
    ): String? = withContext(Dispatchers.IO) {
        // Only the most recent failure is kept, so the thrown error describes the last URL tried.
        var lastError: Exception? = null
        for (baseUrl in BASE_URLS) {
            try {
                // The action is inserted into the query string as given, without encoding.
                val url = "$baseUrl?action=$action"
                val builder = Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")

                if (method == "POST") {
                    // A null body is sent as an empty JSON object.
                    builder.post((bodyJson ?: "{}").toRequestBody(jsonType))
                        .addHeader("Content-Type", "application/json")
                } else {
                    builder.get()
                }

                val response = client.newCall(builder.build()).execute()
                if (response.isSuccessful) {
                    // The first 2xx response ends the loop; a null body yields null, which callers
                    // report as an empty response.
                    return@withContext response.body?.string()
                }
                // 非成功响应：解析错误信息，记录后尝试下一个地址
                val errMsg = try {
                    // The error body is read as an ApiResponse to get its message; if parsing
                    // fails or the message is missing, the code is used instead, e.g. "HTTP 503".
                    gson.fromJson(response.body?.string(), ApiResponse::class.java)?.message
                } catch (_: Exception) { null }
                lastError = Exception(errMsg ?: "HTTP ${response.code}")
            } catch (e: Exception) {
                lastError = e
            }
        }
        // The fallback message is only reachable when BASE_URLS is empty.
        throw lastError ?: Exception("所有连接方式均失败")
    }

    // ── 服务器状态 ───────────────────────────────────────────────

    suspend fun getStatus(): Result<ServerStatus> = withContext(Dispatchers.IO) {
        try {
            val body     = requestApi("status") ?: return@withContext Result.failure(Exception("空响应"))
            val response = gson.fromJson(body, ApiResponse::class.java)
                ?: return@withContext Result.failure(Exception("解析失败"))

            if (response.success) {
                // The data field is re-serialized and parsed again so Gson can map it onto
                // ServerStatus.
                val json   = gson.toJson(response.data)
                val status = gson.fromJson(json, ServerStatus::class.java)
                Result.success(status)
            } else {
                Result.failure(Exception(response.message ?: "API 错误"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── 检查更新 ─────────────────────────────────────────────────

    suspend fun checkUpdate(currentVersionCode: Int): UpdateChecker.UpdateResult
            = withContext(Dispatchers.IO) {
        try {
            val body     = requestApi("check_update") ?: return@withContext UpdateChecker.UpdateResult.Error("空响应")
            val response = gson.fromJson(body, ApiResponse::class.java)
                ?: return@withContext UpdateChecker.UpdateResult.Error("解析失败")

            if (response.success) {
                val json       = gson.toJson(response.data)
                val updateInfo = gson.fromJson(json, UpdateInfo::class.java)
                // Only a strictly greater code counts as an update: with current 5, latest 6 gives
                // Available and latest 5 gives UpToDate.
                if (updateInfo.latestVersionCode > currentVersionCode) {
                    UpdateChecker.UpdateResult.Available(updateInfo)
                } else {
                    UpdateChecker.UpdateResult.UpToDate
                }
            } else {
                UpdateChecker.UpdateResult.Error(response.message ?: "API 错误")
            }
        } catch (e: Exception) {
            // Exceptions thrown by requestApi or Gson end up here as Error, with "网络错误" when they
            // carry no message.
            UpdateChecker.UpdateResult.Error(e.message ?: "网络错误")
        }
    }

    // ── 用户反馈 ─────────────────────────────────────────────────

    suspend fun submitFeedback(
        content: String,
        contact: String = "",
        appVersion: String = "1.0"
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The map is serialized to a JSON object with exactly these three keys.
            val bodyJson = gson.toJson(mapOf(
                "content"     to content,
                "contact"     to contact,
                "app_version" to appVersion
            ))
            val body = requestApi("feedback", method = "POST", bodyJson = bodyJson)
                ?: return@withContext Result.failure(Exception("空响应"))

            val response = gson.fromJson(body, ApiResponse::class.java)
                ?: return@withContext Result.failure(Exception("解析失败"))

            // On success, the server's message is returned to the caller, with "感谢反馈" as the
            // default.
            if (response.success) Result.success(response.message ?: "感谢反馈")
            else Result.failure(Exception(response.message ?: "提交失败"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
