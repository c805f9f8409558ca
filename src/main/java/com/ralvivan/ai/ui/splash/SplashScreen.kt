/*
 * Plays a timed splash sequence. An icon springs and fades in, the title fades in half a second
 * later, and then the whole screen fades out before onFinished runs. Three boolean flags drive
 * four animateFloatAsState values. One LaunchedEffect flips the flags in order with delays, so
 * navigation fires about 2000 ms after the screen first composes.
 */
package com.ralvivan.ai.ui.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 开屏画面组件
 *
 * 支持动画效果的启动画面：
 * - 图标缩放 + 淡入动画
 * - 文字淡入动画
 * - 文字显示 1 秒后淡出过渡效果
 *
 * @param onFinished 启动画面播放结束后的回调，用于执行导航逻辑
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // remember keeps the flags across recompositions, and LaunchedEffect(Unit) runs once per entry
    // into composition, so recomposing mid-animation does not restart the sequence; this flag
    // drives both iconScale and iconAlpha.
    var startAnimation by remember { mutableStateOf(false) }
    // Drives only textAlpha, so the title can appear after the icon.
    var showText by remember { mutableStateOf(false) }
    // Inverts overlayAlpha to a target of 0 when true; because that alpha sits on the root Box,
    // the background, icon and title all fade together.
    var fadeOut by remember { mutableStateOf(false) }

    // 图标缩放动画：弹性弹出效果
    val iconScale by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 300f
        )
    )

    // 图标淡入动画
    val iconAlpha by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = tween(
            durationMillis = 300,
            delayMillis = 0
        )
    )

    // 文字淡入动画
    val textAlpha by animateFloatAsState(
        targetValue = if (showText) 1f else 0f,
        animationSpec = tween(
            durationMillis = 500,
            delayMillis = 0
        )
    )

    // 全屏遮罩淡出动画
    val overlayAlpha by animateFloatAsState(
        targetValue = if (fadeOut) 0f else 1f,
        animationSpec = tween(
            durationMillis = 400,
            delayMillis = 0
        )
    )

    // 动画播放时序控制
    LaunchedEffect(Unit) {
        // 第 1 步：触发图标动画（立即执行）
        startAnimation = true

        // 第 2 步：等待 0.5 秒后显示文字
        delay(500)
        // Set at 500 ms; the 500 ms tween brings the title to full opacity at about 1000 ms.
        showText = true

        // 第 3 步：文字显示后等待 1 秒，然后开始淡出
        delay(1000)
        // Set at 500 + 1000 = 1500 ms; the 400 ms overlay tween reaches 0 at about 1900 ms.
        fadeOut = true

        // 第 4 步：淡出动画完成后（约 0.4 秒），调用回调执行导航
        delay(500)
        // Runs at 2000 ms, about 100 ms after the overlay is fully transparent; if the composable
        // leaves composition earlier, the effect is cancelled and this call never happens.
        onFinished()
    }

    // 开屏画面根容器：全屏遮罩，使用主题背景色 + 淡出动画
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .alpha(overlayAlpha),
        contentAlignment = Alignment.Center
    ) {
        // 主内容列：图标 + 应用名称
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // AI 助手图标：带有弹入和淡入动画
            Icon(
                imageVector = Icons.Default.SmartToy,
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .alpha(iconAlpha)
                    .scale(iconScale),
                tint = MaterialTheme.colorScheme.primary
            )

            // scale() does not change the icon's 56 dp layout size, so the spring's overshoot past
            // 1 (damping 0.5) does not shift this spacer or the title.
            Spacer(modifier = Modifier.height(20.dp))

            // Medium weight，轻微字间距
            val textStyle = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp
            )

            // The title's visible opacity is textAlpha multiplied by the parent's overlayAlpha.
            Text(
                text = "AI 助手",
                style = textStyle,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.alpha(textAlpha)
            )
        }
    }
}
