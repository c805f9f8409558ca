/*
 * Supplies reusable button content: a fixed Chinese "agree and continue" label, drawn semibold in
 * the theme's small title style.
 */
package com.ralvivan.ai.ui.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Its RowScope receiver matches Material 3 button content slots, so it can be passed straight in
 * as content.
 */
internal val agreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "同意并继续",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold
    )
}
