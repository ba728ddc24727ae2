/*
 * Decides, for the current Ktor request, whether path-and-method rules apply. The string-list
 * `except` and `only` overloads return a Boolean: `except` returns false on a matching entry,
 * while `only` returns true on one. The `InterceptQ` overloads instead run that rule's queued
 * blocks: `only` runs them when any pair matches, and `except` runs them when none does. The block
 * overloads first fill an `InterceptQList` through its DSL, then apply each collected rule in
 * turn.
 */
package me.kuku.ktor.utils

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.util.pipeline.PipelineContext

// Entries are "path" or "path|method"; the method defaults to GET.
fun PipelineContext<*, ApplicationCall>.except(list: List<String>) : Boolean {
    // Paths are compared with plain string equality, so there is no pattern or prefix matching.
    val path = context.request.path()
    val method = context.request.httpMethod
    list.forEach {
        val parts = it.split("|")
        val entryPath = parts[0]
        // Parts after the method are ignored, so "a|post|x" keeps "post" as the method; the entry's
        // method is uppercased before comparing, so "post" matches POST.
        val entryMethod = if (parts.size == 1) "get"
        else parts[1]
        // Example: a POST to /login against "/login|post" gives "POST" == "POST", so it returns
        // false. Against plain "/login" the method defaults to GET, so the loop moves on. An empty
        // or unmatched list returns true.
        if (entryPath == path && method.value == entryMethod.uppercase()) return false
    }
    return true
}

/**
 * Parses entries the same way as the Boolean `except`, but returns true on the first match and
 * false for an empty or unmatched list.
 */
fun PipelineContext<*, ApplicationCall>.only(list: List<String>) : Boolean {
    val path = context.request.path()
    val method = context.request.httpMethod
    list.forEach {
        val parts = it.split("|")
        val entryPath = parts[0]
        val entryMethod = if (parts.size == 1) "get"
        else parts[1]
        if (entryPath == path && method.value == entryMethod.uppercase()) return true
    }
    return false
}

/**
 * Here `it` is an `InterceptQ`, so `except(it)` resolves to the suspend overload. Each rule is
 * judged on its own, so blocks from several rules may run for one request.
 */
suspend fun PipelineContext<*, ApplicationCall>.except(block: suspend InterceptQList.() -> Unit) {
    val list = InterceptQList()
    list.block()
    list.interceptQs.forEach {
        except(it)
    }
}

/**
 * Mirrors the block form of `except`, applying each collected rule through the `InterceptQ`
 * overload of `only`.
 */
suspend fun PipelineContext<*, ApplicationCall>.only(block: suspend InterceptQList.() -> Unit) {
    val list = InterceptQList()
    list.block()
    list.interceptQs.forEach {
        only(it)
    }
}

/**
 * Only configures a fresh `InterceptQ`; no queued block runs here.
 */
fun buildIntercept(body: InterceptQ.() -> Unit): InterceptQ {
    val interceptQ = InterceptQ()
    interceptQ.body()
    return interceptQ
}

fun buildIntercept(interceptPath: InterceptPath, block: suspend InterceptQ.() -> Unit): InterceptQ {
    return InterceptQ().add(interceptPath).exec(block)
}

fun buildIntercept(path: String, method: String, block: suspend InterceptQ.() -> Unit): InterceptQ {
    return InterceptQ().add(path, method).exec(block)
}

fun buildIntercept(path: String, method: HttpMethod, block: suspend InterceptQ.() -> Unit): InterceptQ {
    return InterceptQ().add(path, method).exec(block)
}

suspend fun PipelineContext<*, ApplicationCall>.only(interceptQ: InterceptQ) {
    val path = context.request.path()
    val method = context.request.httpMethod
    // The loop keeps going after a match, but one matching pair is enough to set the flag.
    var flag = false
    interceptQ.list.forEach {
        if (it.path == path && method == it.method)
            flag = true
    }
    // Blocks run in the order `exec` added them, each with `interceptQ` as its receiver.
    if (flag)
        interceptQ.execSuspendList.forEach {
            it(interceptQ)
        }

}

suspend fun PipelineContext<*, ApplicationCall>.except(interceptQ: InterceptQ) {
    val path = context.request.path()
    val method = context.request.httpMethod
    // With no pairs the flag stays true, so every queued block runs.
    var flag = true
    interceptQ.list.forEach {
        if (it.path == path && method == it.method)
            flag = false
    }
    if (flag) {
        interceptQ.execSuspendList.forEach {
            it(interceptQ)
        }
    }
}
