package com.ralvivan.ai.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.ralvivan.ai.data.ChatMessage

// 单条消息气泡：用户消息靠右，AI 消息靠左
@Composable
fun MessageItem(msg: ChatMessage, isDark: Boolean) {
    val isUser = msg.role == "user"
    val bubbleColor = when {
        isUser -> if (isDark) Color(0xFF3700B3) else Color(0xFF6200EE)
        else -> if (isDark) Color(0xFF2D2D30) else Color(0xFFF1F1F4)
    }
    val textColor = if (isUser || isDark) Color.White else Color.Black
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        Surface(
            color = bubbleColor,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.widthIn(max = 300.dp)
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (msg.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = textColor, strokeWidth = 2.dp)
                } else {
                    parseSegments(msg.content).forEach { segment ->
                        when (segment) {
                            is Segment.Text -> Text(segment.content, color = textColor)
                            is Segment.Code -> CodeBlock(segment, isDark)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CodeBlock(segment: Segment.Code, isDark: Boolean) {
    val codeColor = if (isDark) Color(0xFFD4D4D4) else Color(0xFF1E1E1E)
    Column(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .background(if (isDark) Color(0xFF1E1E1E) else Color(0xFFE4E4E8), RoundedCornerShape(8.dp))
            .padding(8.dp)
    ) {
        if (segment.language.isNotEmpty()) {
            Text(segment.language, color = codeColor.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
        Text(
            segment.code,
            color = codeColor,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.horizontalScroll(rememberScrollState())
        )
    }
}

/**
 * Splits at ``` fences: odd pieces are code, and the word after an opening fence is its language.
 * An unclosed fence, as while a reply streams, runs to the end.
 */
internal fun parseSegments(content: String): List<Segment> =
    content.split("```").mapIndexedNotNull { i, part ->
        when {
            i % 2 == 0 -> part.trim('\n').takeIf { it.isNotBlank() }?.let { Segment.Text(it) }
            '\n' !in part -> Segment.Code(part, "")
            else -> Segment.Code(part.substringAfter('\n').trimEnd('\n'), part.substringBefore('\n').trim())
        }
    }
