/*
 * Fixed list of models, split once when the object is set up into FREE and VIP by the isVIP flag.
 */
package com.ralvivan.ai.data

object Models {

    val ALL = listOf(
        ModelInfo("gpt-4o-mini", "4o-mini"),
        ModelInfo("deepseek-v3", "Deepseek"),
        ModelInfo("deepseek-r1", "Deepseek-R1"),
        ModelInfo("claude-3", "Claude 3"),
        ModelInfo("gemini-1.5", "Gemini 1.5"),
        ModelInfo("gpt-4o", "4o-VIP", true),
        ModelInfo("gpt-4-vip", "GPT-4 VIP", true),
        ModelInfo("gemini-vip", "Gemini VIP", true),
        ModelInfo("claude-vip", "Claude VIP", true),
    )

    /**
     * Holds the five entries without the flag, in the same order as ALL.
     */
    val FREE = ALL.filter { !it.isVIP }

    val VIP = ALL.filter { it.isVIP }
}
