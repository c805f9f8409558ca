package com.ralvivan.ai.data

/**
 * 服务器统一响应格式：{success, data, message}
 */
data class ApiResponse(
    val success: Boolean = false,
    val data: Any? = null,
    val message: String? = null
)
