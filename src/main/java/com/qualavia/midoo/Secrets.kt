package com.qualavia.midoo

/**
 * A const val is inlined into every place that reads it.
 */
object Secrets {
    // Midoo AI 的服务密钥。
    const val midooAIKey = "<MIDOO_AI_KEY>"
}
