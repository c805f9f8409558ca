package com.ralvivan.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.ralvivan.ai.R

/**
 * 应用主题：浅色与深色两套配色，取自 res/values/colors.xml。
 */
@Composable
fun AI助手Theme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            tertiary = colorResource(R.color.purple_500),
            background = colorResource(R.color.black),
            onBackground = colorResource(R.color.white)
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700),
            tertiary = colorResource(R.color.purple_700),
            background = colorResource(R.color.white),
            onBackground = colorResource(R.color.black)
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
