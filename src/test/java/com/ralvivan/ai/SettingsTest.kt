/*
 * Compose UI tests under Robolectric for the settings screen, reached from the chat screen's menu.
 * They cover leaving by back, a new temperature and system prompt reaching the next reply, the
 * update check's three outcomes, blank feedback being refused, and server status. The expected
 * texts match those that the server and chat service in the stubs folder build.
 */
package com.ralvivan.ai

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    private fun openSettings() {
        launchToChat()
        openMenuItem("设置")
        waitForText("对话设置")
    }

    /**
     * Waits for the text, scrolls it into view and clicks, then waits for idle so the next check
     * sees the click's result.
     */
    private fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onNodeWithText(text, substring).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun settingsOpensFromMenuAndBackLeavesIt() {
        openSettings()
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("AI Chat")
        // Seeing the chat title is not enough; this also waits up to 5 seconds until the settings
        // title has left the tree.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("对话设置")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun temperatureAndSystemPromptReachTheNextRequest() {
        openSettings()
        // onNode needs exactly one match, so this assumes the temperature slider is the screen's
        // only node with a SetProgress action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.onNode(hasSetTextAction() and hasText("你是一个有用的AI助手。")).performTextReplacement("你是一名翻译。")
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("AI Chat")

        send("你好")
        // Temperature 1.5 comes back as "1.5" once trailing zeros are stripped. Later lines hold
        // the message count and the echoed text, so only the first two lines are compared.
        assertEquals("【gpt-4o-mini · 温度 1.5】\n系统提示：你是一名翻译。", reply().lines().take(2).joinToString("\n"))
    }

    @Test
    fun updateCheckEndsUpToDateFailedOrAvailable() {
        openSettings()
        tap("检查更新")
        waitForText("已是最新版本")
        compose.onNodeWithText("检查更新").assertExists()

        release("latestVersionCode" to "不是数字")
        tap("检查更新")
        waitForText("检查失败")

        newerRelease()
        tap("重试")
        waitForText("发现新版本 v1.1")
        compose.onNodeWithText("稍后再说").performClick()
        waitForText("v1.1 可用")
        tap("查看")
        compose.onNodeWithText("修复若干问题").assertIsDisplayed()
    }

    @Test
    fun feedbackIsSentAndBlankFeedbackIsRefused() {
        openSettings()
        tap("提交反馈")
        waitForText("提交失败：反馈内容不能为空")

        compose.onNode(hasSetTextAction() and hasText("反馈内容")).performScrollTo().performTextReplacement("很好用")
        tap("提交反馈")
        // Matched as a substring because the message goes on to count the feedback received so
        // far.
        waitForText("感谢您的反馈！", substring = true)
    }

    @Test
    fun serverStatusIsShown() {
        openSettings()
        waitForText("状态：ok")
        compose.onNodeWithText("版本：1.0").assertExists()
        compose.onNodeWithText("服务器时间：", substring = true).assertExists()
    }
}
