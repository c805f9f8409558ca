package com.ralvivan.ai

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvivan.ai.data.PrivacyHelper
import com.ralvivan.ai.ui.chat.ChatViewModel
import java.io.File
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity on Robolectric as a phone would: consent given or not, online, against the
 * stand-ins in stubs/ (started before the tests). release() rewrites the release file that the app
 * server stand-in reads; it is put back after each test.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val context: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val releaseFile = File("stubs/release.properties")
    private var releaseBackup: String? = null

    protected fun launch(consent: Boolean = true) {
        if (consent) PrivacyHelper(context).accept()
        // Robolectric makes a new Application for each test, but lifecycle keeps the first one in
        // a static factory, which would hand it to the next tests' view models.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager.getNetworkCapabilities(manager.activeNetwork))
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun launchToChat() {
        launch()
        waitForText("AI Chat")
    }

    protected fun waitForText(text: String, substring: Boolean = false, count: Int = 1) =
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size >= count
        }

    protected val viewModel: ChatViewModel
        get() {
            lateinit var model: ChatViewModel
            scenario!!.onActivity { model = ViewModelProvider(it)[ChatViewModel::class.java] }
            return model
        }

    /** Types into the chat's input field and taps send. */
    protected fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitForIdle()
    }

    /** Waits until the streamed reply has ended and returns its text. */
    protected fun reply(): String {
        compose.waitUntil(10_000) { !viewModel.isStreaming }
        return viewModel.messages.last().content
    }

    /** The top bar's icon buttons, which carry no label: 0 is the theme switch, 1 the menu. */
    protected fun topBarButton(index: Int) = compose.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
    )[index]

    protected fun openMenuItem(label: String) {
        topBarButton(1).performClick()
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    protected fun release(vararg entries: Pair<String, String>) {
        if (releaseBackup == null) releaseBackup = releaseFile.readText()
        releaseFile.writeText(entries.joinToString("\n") { "${it.first}=${it.second}" })
    }

    protected fun newerRelease(force: Boolean = false) = release(
        "latestVersionCode" to "2", "latestVersionName" to "1.1",
        "downloadUrl" to "https://app-server.example/download/ai-1.1.apk",
        "changelog" to "修复若干问题", "forceUpdate" to force.toString()
    )

    @After
    fun tearDown() {
        scenario?.close()
        releaseBackup?.let { releaseFile.writeText(it) }
    }
}
