/*
 * Turns a per-message key function into an index-based one by looking up items[index].
 */
package com.ralvivan.ai.ui.chat

import com.ralvivan.ai.data.ChatMessage

class ItemKeyAt(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
