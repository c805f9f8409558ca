package com.ralvivan.ai

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralvivan.ai.data.PrivacyHelper
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun firstStartShowsPrivacyDialogOverSplashAndAgreeingLeadsToChat() {
        launch(consent = false)
        compose.onNodeWithText("隐私协议").assertIsDisplayed()
        compose.onNodeWithText("AI 助手").assertExists()

        compose.onNodeWithText("同意并继续").performClick()
        waitForText("AI Chat")
        compose.onNodeWithText("隐私协议").assertDoesNotExist()
        assertTrue(PrivacyHelper(context).isAccepted())
    }

    @Test
    fun secondStartWithConsentShowsNoDialog() {
        launch()
        compose.onNodeWithText("隐私协议").assertDoesNotExist()
        waitForText("AI Chat")
    }

    @Test
    fun newerVersionOpensUpdateDialogAndDownloadOpensItsAddress() {
        newerRelease()
        launchToChat()
        waitForText("发现新版本 v1.1")
        compose.onNodeWithText("修复若干问题").assertIsDisplayed()
        compose.onNodeWithText("稍后再说").assertExists()

        compose.onNodeWithText("前往下载").performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://app-server.example/download/ai-1.1.apk", started.dataString)
        compose.onNodeWithText("发现新版本 v1.1").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateShowsItsNoteAndCannotBePutOff() {
        newerRelease(force = true)
        launchToChat()
        waitForText("发现新版本 v1.1")
        compose.onNodeWithText("此为强制更新，请下载最新版本以继续使用").assertIsDisplayed()
        compose.onNodeWithText("稍后再说").assertDoesNotExist()
    }

    @Test
    fun signatureHashIsSha256OfFirstSigningCertificate() {
        val certificate = byteArrayOf(0x30, 0x0d, 0x06, 0x09, 0x2a, -0x7a, 0x48, -0x7a)
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.signingInfo = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature(certificate)))
        }
        val expected = MessageDigest.getInstance("SHA-256").digest(certificate)
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, SignatureHelper.getSignatureHash(context))
    }
}
