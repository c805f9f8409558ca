/*
 * Chat options; the default model id and name match the first Models.ALL entry.
 */
package com.ralvivan.ai.data

data class ChatSettings(
    val modelId: String = "gpt-4o-mini",
    val modelName: String = "4o-mini",
    val systemPrompt: String = "你是一个有用的AI助手。",
    val temperature: Float = 0.8f,
    val maxContext: Int = 6
)
