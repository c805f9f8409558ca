package com.ralvivan.ai.data

/**
 * 更新信息数据类
 */
data class UpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val downloadUrl: String = "",
    val changelog: String = "",
    val releaseDate: String = "",
    val minSdk: Int = 24,
    val forceUpdate: Boolean = false
)
