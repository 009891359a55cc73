/*
 * Represents a result as either a success value or an error described by a string resource.
 */
package com.fendato.shellpilot.cloudcone

/**
 * 结果类型；[Err] 携带字符串资源 ID 及其格式化参数。
 */
sealed interface CloudConeOutcome<out T> {
    data class Ok<T>(val value: T) : CloudConeOutcome<T>

    /**
     * Typed as Nothing so, with covariant T, an Err fits any outcome type.
     */
    data class Err(
        val messageRes: Int,
        val formatArgs: List<Any> = emptyList(),
    ) : CloudConeOutcome<Nothing>
}
