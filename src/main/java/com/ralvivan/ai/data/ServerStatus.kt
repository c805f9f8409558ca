package com.ralvivan.ai.data

/**
 * 服务器状态数据类
 */
data class ServerStatus(
    val status: String = "",
    val server_time: String = "",
    val app_name: String = "",
    val version: String = "",
    val php_version: String = ""
)
