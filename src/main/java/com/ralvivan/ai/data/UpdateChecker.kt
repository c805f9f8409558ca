/*
 * Checks for app updates by passing the current version code to AppApi and returning its
 * UpdateResult unchanged.
 */
package com.ralvivan.ai.data

/**
 * 应用更新检查器
 */
class UpdateChecker {

    private val api = AppApi()

    /**
     * Callers must handle all three outcomes, and AppApi.checkUpdate decides which one is
     * returned.
     */
    sealed class UpdateResult {
        data class Available(val info: UpdateInfo) : UpdateResult()
        object UpToDate : UpdateResult()
        data class Error(val message: String) : UpdateResult()
    }

    /**
     * 检查应用更新
     * @param currentVersionCode 当前应用版本号
     * @return UpdateResult 更新检查结果
     */
    suspend fun checkForUpdate(currentVersionCode: Int): UpdateResult {
        return api.checkUpdate(currentVersionCode)
    }
}
