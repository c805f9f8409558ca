package com.ralvivan.ai

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralvivan.ai.data.HistoryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {

    @Test
    fun replyStreamsFromModelSystemPromptAndContext() {
        launchToChat()
        send("你好")
        assertEquals("【gpt-4o-mini · 温度 0.8】\n系统提示：你是一个有用的AI助手。\n共收到 2 条消息。\n你说：\n你好", reply())
        compose.onNodeWithText("你说：\n你好", substring = true).assertIsDisplayed()

        // The next request carries the earlier turn as context.
        send("再见")
        assertTrue(reply().contains("共收到 4 条消息。\n你说：\n再见"))
        // Both turns are kept in one history entry.
        assertEquals(listOf(4), HistoryManager(context).loadAll().map { it.messageCount })
    }

    @Test
    fun refusedRequestShowsFailureAndDismissableError() {
        launchToChat()
        compose.runOnIdle { viewModel.updateTemperature(3f) }
        send("你好")
        assertEquals("请求失败: temperature must be between 0 and 2", reply())
        compose.onNodeWithText("请求失败: temperature must be between 0 and 2").assertIsDisplayed()
        compose.onNodeWithText("temperature must be between 0 and 2").assertIsDisplayed()

        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("temperature must be between 0 and 2").assertDoesNotExist()
        assertNull(viewModel.errorMessage)
    }

    @Test
    fun emptyInputIsIgnored() {
        launchToChat()
        send("   ")
        assertTrue(viewModel.messages.isEmpty())
    }

    @Test
    fun guessingGameAnswersUntilTheNumberIsFound() {
        launchToChat()
        send("/guess")
        compose.onNodeWithText("游戏开始", substring = true).assertIsDisplayed()
        send("0")
        assertEquals("请输入 1 到 100 之间的数字！", viewModel.messages.last().content)
        send("/stop")
        assertTrue(viewModel.messages.last().content.startsWith("游戏已终止"))

        send("/game")
        var low = 1
        var high = 100
        var won = false
        repeat(7) {
            if (won) return@repeat
            val guess = (low + high) / 2
            send(guess.toString())
            val answer = viewModel.messages.last().content
            when {
                answer.startsWith("恭喜") -> won = true
                answer.startsWith("太小了") -> low = guess + 1
                answer.startsWith("太大了") -> high = guess - 1
                else -> throw AssertionError(answer)
            }
        }
        assertTrue(won)
        assertFalse(viewModel.isGameActive)
    }

    @Test
    fun themeButtonSwitchesDarkModeForChatAndSettings() {
        launchToChat()
        topBarButton(0).performClick()
        assertTrue(viewModel.isDarkMode)
        openMenuItem("设置")
        waitForText("深色模式")
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun modelChosenInSheetIsUsedByNextRequest() {
        launchToChat()
        compose.onNodeWithText("AI Chat").performClick()
        waitForText("VIP")
        compose.onNodeWithText("Deepseek").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("选择模型").assertDoesNotExist()
        send("你好")
        assertTrue(reply().startsWith("【deepseek-v3 · 温度 0.8】"))
    }

    @Test
    fun clearingKeepsConversationInHistory() {
        launchToChat()
        send("你好")
        reply()
        openMenuItem("清空对话")
        assertTrue(viewModel.messages.isEmpty())
        val saved = HistoryManager(context).loadAll()
        assertEquals(listOf("你好"), saved.map { it.title })
        assertEquals(2, saved[0].messageCount)
    }

    @Test
    fun historySheetOpensAndDeletesConversations() {
        launchToChat()
        send("/guess")
        openMenuItem("清空对话")
        openMenuItem("历史记录")
        waitForText("4o-mini · 2 条消息", substring = true)
        compose.onNodeWithText("/guess").performClick()
        compose.waitForIdle()
        assertEquals(2, viewModel.messages.size)

        openMenuItem("历史记录")
        waitForText("/guess")
        compose.onNodeWithContentDescription("删除").performClick()
        waitForText("暂无历史记录")
        assertTrue(HistoryManager(context).loadAll().isEmpty())
    }

    @Test
    fun loadingHistoryWhileReplyStreamsKeepsLoadedConversation() {
        launchToChat()
        send("/guess")
        openMenuItem("清空对话")
        val saved = HistoryManager(context).loadAll().single()
        val model = viewModel
        compose.runOnIdle {
            model.handleInput("你好")
            model.loadHistory(saved.id)
        }
        reply()
        assertEquals(saved.messages, model.messages)
        assertEquals(saved.messages, HistoryManager(context).loadById(saved.id)!!.messages)
    }

    @Test
    fun fencedCodeInReplyIsShownAsCodeWithItsLanguage() {
        launchToChat()
        send("看这段：\n```kotlin\nfun main() {}\n```")
        reply()
        // The user's message and the reply, which repeats it, each show the block.
        waitForText("fun main() {}", count = 2)
        compose.onAllNodesWithText("kotlin").assertCountEquals(2)
        compose.onAllNodesWithText("```", substring = true).assertCountEquals(0)
    }
}
