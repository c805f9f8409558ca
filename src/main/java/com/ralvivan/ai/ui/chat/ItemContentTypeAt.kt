package com.ralvivan.ai.ui.chat

import com.ralvivan.ai.data.ChatMessage

// --- 3. ContentType 提取逻辑 ---
class ItemContentTypeAt(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    /**
     * Same lookup for the content type, which may be null. Bad indexes throw.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
