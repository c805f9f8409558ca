/*
 * Draws one lazy-list row by taking the message at index and handing it, with the theme flag, to
 * MessageItem.
 */
package com.ralvivan.ai.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralvivan.ai.data.ChatMessage

class ChatItemContent(
    private val items: List<ChatMessage>,
    private val isDark: Boolean
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val msg = items[index]
        MessageItem(msg, isDark)
    }
}
