/*
 * Describes a selectable model; isVIP decides whether Models lists it under VIP or FREE.
 */
package com.ralvivan.ai.data

data class ModelInfo(
    val id: String,
    val name: String,
    val isVIP: Boolean = false
)
