/*
 * Collects rules for the block forms of `only` and `except`, which apply each one in insertion
 * order. Every `buildIntercept` overload creates a new `InterceptQ`, configures it and appends it.
 * Each returns the Boolean from `MutableList.add`.
 */
package me.kuku.ktor.utils

import io.ktor.http.HttpMethod

class InterceptQList {
    val interceptQs: List<InterceptQ> = mutableListOf()
    /**
     * The body runs at once, and the rule is appended even if the body adds no pairs or blocks.
     */
    fun buildIntercept(body: InterceptQ.() -> Unit): Boolean {
        val interceptQ = InterceptQ()
        interceptQ.body()
        return (interceptQs as MutableList).add(interceptQ)
    }

    fun buildIntercept(interceptPath: InterceptPath, block: suspend InterceptQ.() -> Unit): Boolean {
        return (interceptQs as MutableList).add(InterceptQ().add(interceptPath).exec(block))
    }

    fun buildIntercept(path: String, method: String, block: suspend InterceptQ.() -> Unit): Boolean {
        return (interceptQs as MutableList).add(InterceptQ().add(path, method).exec(block))
    }

    fun buildIntercept(path: String, method: HttpMethod, block: suspend InterceptQ.() -> Unit): Boolean {
        return (interceptQs as MutableList).add(InterceptQ().add(path, method).exec(block))
    }
}
