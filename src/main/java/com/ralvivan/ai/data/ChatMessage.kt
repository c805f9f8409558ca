/*
 * One chat message; id defaults to a random UUID and timestamp to creation time.
 */
package com.ralvivan.ai.data

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String = "",
    val isLoading: Boolean = false,
    val isStreaming: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
