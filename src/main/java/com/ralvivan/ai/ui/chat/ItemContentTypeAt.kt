/*
 * Adapts a per-message content-type function into an index lookup, as lazy lists expect; an index
 * out of range throws.
 */
package com.ralvivan.ai.ui.chat

import com.ralvivan.ai.data.ChatMessage

class ItemContentTypeAt(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
