/*
 * A saved conversation snapshot; its id is the first eight characters of a random UUID.
 */
package com.ralvivan.ai.data

import java.util.UUID

data class HistoryItem(
    val id: String = UUID.randomUUID().toString().take(8),
    val title: String,
    val modelName: String,
    val timestamp: Long = System.currentTimeMillis(),
    val messageCount: Int,
    val messages: List<ChatMessage>
)
