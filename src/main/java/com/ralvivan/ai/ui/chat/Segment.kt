/*
 * Models a piece of content as either a code block with its language, or plain text.
 */
package com.ralvivan.ai.ui.chat

sealed class Segment {
    data class Code(val code: String, val language: String) : Segment()
    data class Text(val content: String) : Segment()
}
