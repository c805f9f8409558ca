/*
 * Renders the update section of an about page: a fixed current-version row, then one status row
 * picked from four shared MutableState holders. The caller owns these holders and the coroutine
 * scope. The retry and check buttons set checkingUpdate to true, then launch checkForUpdate in
 * that scope with the same holders. The view button only sets showUpdateDialog. Because every
 * branch reads the holders, the row recomposes into a new state whenever any of them changes.
 */
package com.ralvivan.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvivan.ai.data.UpdateInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 关于页更新区块的内容 Composable：显示当前版本，以及检查中 / 检查失败 / 有新版本 / 已是最新 四种状态。
 */
@Composable
internal fun ColumnScope.VersionInfoColumnContent(
    checkingUpdate: MutableState<Boolean>,
    updateError: MutableState<String?>,
    scope: CoroutineScope,
    updateInfo: MutableState<UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>
) {
      Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
      ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
              "当前版本",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium,
          )
          // In this Row the weight spacer takes all leftover width, which pushes the version text
          // to the end edge; the status rows below use the same pattern for their buttons.
          Spacer(modifier = Modifier.weight(1f))
          Text(
              "v1.0",
              fontWeight = FontWeight.Medium,
              style = MaterialTheme.typography.titleMedium,
          )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Branch order sets precedence: a running check hides any stale error or update info, and
        // an error hides update info when both are set.
        when {
          checkingUpdate.value -> {
            Text(
                "检查中...",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
          }
          updateError.value != null -> {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                  "检查失败",
                  color = MaterialTheme.colorScheme.error,
                  style = MaterialTheme.typography.bodyMedium,
              )
              Spacer(modifier = Modifier.weight(1f))
              // The error is cleared before launching so the failure row does not come back once
              // checking ends, unless the new check sets an error again.
              TextButton(
                  onClick = {
                    updateError.value = null
                    checkingUpdate.value = true
                    scope.launch { checkForUpdate(updateInfo, showUpdateDialog, updateError, checkingUpdate) }
                  }
              ) {
                Text("重试")
              }
            }
          }
          updateInfo.value != null -> {
            // The branch condition has just seen a non-null value in this composition, which is
            // what the !! relies on.
            val info = updateInfo.value!!
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                  "v${info.latestVersionName} 可用",
                  color = MaterialTheme.colorScheme.primary,
                  fontWeight = FontWeight.Medium,
                  style = MaterialTheme.typography.bodyMedium,
              )
              Spacer(modifier = Modifier.weight(1f))
              // Only the dialog flag changes here, so updateInfo keeps its value and this row
              // stays visible after the dialog closes.
              TextButton(onClick = { showUpdateDialog.value = true }) {
                Text("查看")
              }
            }
          }
          else -> {
            // This branch also covers the starting state with no check run yet (not checking, no
            // error, no info), so the up-to-date label shows before any check.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                  "已是最新版本",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
              )
              Spacer(modifier = Modifier.weight(1f))
              // No error reset is needed here because this branch is only reached when updateError
              // is already null.
              TextButton(
                  onClick = {
                    checkingUpdate.value = true
                    scope.launch { checkForUpdate(updateInfo, showUpdateDialog, updateError, checkingUpdate) }
                  }
              ) {
                Text("检查更新")
              }
            }
          }
        }
      }

}
