/*
 * Builds one interception rule through chained `add` and `exec` calls, each returning the same
 * instance. `only` and `except` hand the instance to the `PipelineContext` extensions. Those
 * compare the request with the stored pairs and run the blocks in insertion order.
 */
package me.kuku.ktor.utils

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

class InterceptQ {
    /**
     * Typed as read-only, but backed by a `MutableList` that `add` reaches by casting.
     */
    val list: List<InterceptPath> = mutableListOf()
    val execSuspendList: List<suspend InterceptQ.() -> Unit> = mutableListOf()
    fun add(path: String, method: HttpMethod): InterceptQ {
        (this.list as MutableList).add(InterceptPath(path, method))
        return this
    }
    fun add(path: String, method: String): InterceptQ {
        // The method is uppercased before parsing, so "post" yields POST.
        return this.add(path, HttpMethod.parse(method.uppercase()))
    }
    fun add(interceptPath: InterceptPath): InterceptQ {
        (this.list as MutableList).add(interceptPath)
        return this
    }
    fun exec(block: suspend InterceptQ.() -> Unit): InterceptQ {
        (this.execSuspendList as MutableList).add(block)
        return this
    }

    suspend fun only(context: PipelineContext<*, ApplicationCall>) {
        context.only(this)
    }

    suspend fun except(context: PipelineContext<*, ApplicationCall>) {
        context.except(this)
    }

}
