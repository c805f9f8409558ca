package com.ralvivan.ai.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 流式对话客户端（chat completions，server-sent events）
 */
class A1RApiClient {

    companion object {
        private const val API_URL = "https://a1r-api.example/v1/chat/completions"
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The request runs on Dispatchers.IO; the callbacks run in the caller's context, where the
     * flow is collected. The system prompt goes first, as a "system" message.
     */
    suspend fun streamChatAsync(
        modelId: String,
        modelName: String,
        messages: List<Pair<String, String>>,
        systemPrompt: String,
        temperature: Float,
        onChunk: (String) -> Unit,
        onComplete: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val bodyJson = gson.toJson(mapOf(
            "model"       to modelId,
            "messages"    to (listOf("system" to systemPrompt) + messages)
                .map { mapOf("role" to it.first, "content" to it.second) },
            "temperature" to temperature,
            "stream"      to true
        ))
        val request = Request.Builder()
            .url(API_URL)
            .addHeader("Accept", "text/event-stream")
            .post(bodyJson.toRequestBody(jsonType))
            .build()

        val chunks = flow {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val errMsg = try {
                        JsonParser.parseString(response.body?.string()).asJsonObject
                            .getAsJsonObject("error").get("message").asString
                    } catch (_: Exception) { null }
                    throw Exception(errMsg ?: "HTTP ${response.code}")
                }
                val source = response.body?.source() ?: return@use
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    val delta = JsonParser.parseString(data).asJsonObject
                        .getAsJsonArray("choices")[0].asJsonObject.getAsJsonObject("delta")
                    val content = delta?.get("content")
                    if (content != null && !content.isJsonNull && content.asString.isNotEmpty()) {
                        emit(content.asString)
                    }
                }
            }
        }.flowOn(Dispatchers.IO)

        try {
            chunks.collect { onChunk(it) }
            onComplete()
        } catch (_: CancellationException) {
            // A cancelled stream (the conversation was cleared) calls no callback.
        } catch (e: Exception) {
            onError(e)
        }
    }
}
