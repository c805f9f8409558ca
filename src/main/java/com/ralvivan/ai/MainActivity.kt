/*
 * Builds the app's single Compose tree. The activity hands off to AppRoot, which shows a splash
 * screen and then a navigation host that switches between the chat and settings screens, both
 * sharing one ChatViewModel. On start it runs the integrity checks once, and it draws a privacy
 * consent dialog over the content until the user agrees. Once the splash has ended, and only if
 * consent is stored and a network with internet capability exists, it asks the API for an update.
 * If an update is available, it shows UpdateDialog.
 */
package com.ralvivan.ai

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ralvivan.ai.data.AppApi
import com.ralvivan.ai.data.PrivacyHelper
import com.ralvivan.ai.data.UpdateChecker
import com.ralvivan.ai.data.UpdateInfo
import com.ralvivan.ai.ui.chat.ChatScreen
import com.ralvivan.ai.ui.chat.ChatViewModel
import com.ralvivan.ai.ui.privacy.agreeButtonLabel
import com.ralvivan.ai.ui.settings.SettingsScreen
import com.ralvivan.ai.ui.splash.SplashScreen
import com.ralvivan.ai.ui.theme.AI助手Theme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppRoot()
        }
    }
}

/**
 * This is the policy text shown in the consent dialog. trimIndent strips the common leading
 * whitespace and drops the blank first and last lines.
 */
private val privacyPolicyText = """
隐私协议

欢迎使用 AI 助手。本应用尊重并保护您的隐私。请您仔细阅读以下条款：

一、信息收集
1.1 本应用不会主动收集您的个人身份信息。
1.2 聊天记录仅保存在本地设备，不会上传至任何服务器。
1.3 应用版本检查仅传输当前版本号，不涉及个人数据。

二、网络服务
2.1 本应用需要网络连接以提供 AI 对话功能。
2.2 您发送的聊天内容将通过 API 发送至第三方 AI 服务商进行处理。
2.3 建议不要在对话中输入敏感个人信息。

三、数据存储
3.1 对话历史和设置信息存储在您的设备本地。
3.2 卸载应用或清除数据将删除所有本地存储的信息。

四、第三方服务
4.1 本应用集成的 AI 对话服务由第三方提供商运营。
4.2 第三方服务的数据处理受其自身隐私政策约束。

五、权限说明
5.1 网络权限：用于 AI 对话和版本更新检查。
5.2 本应用不请求存储、位置、相机等敏感权限。

六、政策更新
6.1 本隐私政策可能不时更新，更新后首次启动将重新提示。
6.2 继续使用本应用即表示您同意更新后的条款。
""".trimIndent()

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // viewModel() is called outside the NavHost, so the instance is scoped to the activity. The
    // chat and settings destinations receive the same object, and the theme reads its dark-mode
    // flag.
    val chatViewModel: ChatViewModel = viewModel()

    // 启动时调用原生校验
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when AppRoot enters composition. An exception thrown by
        // verify is not caught here.
        NativeVerify.verify(context)
    }

    var showSplash by remember { mutableStateOf(true) }
    var privacyHelper by remember { mutableStateOf(PrivacyHelper(context)) }
    // This is read from storage only when first composed. After that, only the agree button
    // changes it.
    var showPrivacyDialog by remember { mutableStateOf(!privacyHelper.isAccepted()) }

    // 自动更新检查
    var showAutoUpdateDialog by remember { mutableStateOf(false) }
    var autoUpdateInfo by remember { mutableStateOf<UpdateInfo?>(null) }

    // The effect is keyed on showSplash, so the first run sees true and returns, and the run after
    // the splash finishes performs the check. Consent is not a key, so agreeing later in the same
    // session does not start a new check.
    LaunchedEffect(showSplash) {
        if (showSplash) return@LaunchedEffect
        if (!privacyHelper.isAccepted()) return@LaunchedEffect
        // 检查网络
        if (!hasNetwork(context)) return@LaunchedEffect
        // Any exception from the update call is swallowed, and the dialog stays hidden.
        try {
            val result = AppApi().checkUpdate(1)
            if (result is UpdateChecker.UpdateResult.Available) {
                autoUpdateInfo = result.info
                showAutoUpdateDialog = true
            }
        } catch (_: Exception) {}
    }

    // Dark mode follows the view model, so toggling it in settings recomposes the whole tree in
    // the new theme.
    AI助手Theme(darkTheme = chatViewModel.isDarkMode) {
        if (showSplash) {
            SplashScreen(onFinished = { showSplash = false })
        } else {
            // The nav controller is created only after the splash is gone, so its back stack
            // starts at "chat".
            val navController = rememberNavController()
            NavHost(
                navController = navController,
                startDestination = "chat",
                modifier = Modifier.fillMaxSize()
            ) {
                composable("chat") {
                    ChatScreen(
                        viewModel = chatViewModel,
                        onNavigateToSettings = { navController.navigate("settings") }
                    )
                }
                // Settings slides in moving left on entry and slides out to the right on exit,
                // each over 300 ms.
                composable(
                    "settings",
                    enterTransition = {
                        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(300))
                    },
                    exitTransition = {
                        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(300))
                    }
                ) {
                    SettingsScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() }
                    )
                }
            }
        }
    }

    // 隐私协议弹窗
    if (showPrivacyDialog) {
        // The empty onDismissRequest means back presses and outside taps do not close the dialog.
        // Only the agree button hides it, and it stores consent through PrivacyHelper first.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("隐私协议", fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = privacyPolicyText,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        privacyHelper.accept()
                        showPrivacyDialog = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(25.dp),
                    content = agreeButtonLabel
                )
            }
        )
    }

    // 自动更新检查弹窗
    if (showAutoUpdateDialog && autoUpdateInfo != null) {
        // The null check in the condition guarantees the !! succeeds. Closing clears only the flag
        // and leaves the info in place.
        UpdateDialog(autoUpdateInfo!!, onClose = { showAutoUpdateDialog = false })
    }
}

/**
 * 更新弹窗，启动时的自动检查和设置页的检查更新共用。
 */
@Composable
internal fun UpdateDialog(info: UpdateInfo, onClose: () -> Unit) {
    val context = LocalContext.current
    val forceUpdate = info.forceUpdate
    // When forceUpdate is true, dismiss requests are ignored and no "later" button is drawn, so
    // the download button is the only way out. That button calls onClose before launching the
    // ACTION_VIEW intent for the download URL, so even a forced dialog closes once the link is
    // opened.
    AlertDialog(
        onDismissRequest = { if (!forceUpdate) onClose() },
        title = { Text("发现新版本 v${info.latestVersionName}") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                Text(info.changelog, style = MaterialTheme.typography.bodyMedium)
                if (forceUpdate) {
                    Spacer(Modifier.height(12.dp))
                    Text("此为强制更新，请下载最新版本以继续使用", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                onClose()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                context.startActivity(intent)
            }) { Text("前往下载") }
        },
        dismissButton = {
            if (!forceUpdate) {
                TextButton(onClick = onClose) { Text("稍后再说") }
            }
        }
    )
}

/**
 * Returns false as soon as the service, the active network or its capabilities are missing.
 * Otherwise it returns true only if the active network reports the internet capability, which does
 * not mean the connection has been validated.
 */
private fun hasNetwork(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = manager.activeNetwork ?: return false
    val caps = manager.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
