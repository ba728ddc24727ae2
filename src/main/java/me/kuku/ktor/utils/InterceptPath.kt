/*
 * Pairs a path with an `HttpMethod` for exact-match interception rules.
 */
package me.kuku.ktor.utils

import io.ktor.http.HttpMethod

data class InterceptPath(
    val path: String,
    val method: HttpMethod
)
