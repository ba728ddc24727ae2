/*
 * Runs a small CIO server with one intercept in the Plugins phase, which comes before routing, and
 * routes that answer text or a Jackson-serialised User. The intercept uses the path-and-method
 * filters except, only and buildIntercept to gate and decorate each request. A request outside the
 * two listed entries that has no token header gets a 401 and goes no further. Every other request
 * picks up the response headers chosen by the filters and then reaches its route.
 */
package me.kuku.ktor

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import me.kuku.ktor.service.JacksonConfiguration
import me.kuku.ktor.service.jackson
import me.kuku.ktor.utils.buildIntercept
import me.kuku.ktor.utils.except
import me.kuku.ktor.utils.only

/**
 * The user that GET /user answers as JSON.
 */
data class User(val name: String, val roles: List<String>)

/**
 * Indents the JSON that the example serves.
 */
class IndentedJson : JacksonConfiguration {
    override fun configuration(objectMapper: ObjectMapper) {
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT)
    }
}

/**
 * Example server on localhost, at the port in PORT (8080 when unset); README lists what to send it.
 */
fun main() {
    // A PORT value that is not a whole number makes toInt throw, so the server never starts; only
    // an unset variable falls back to 8080.
    val port = System.getenv("PORT")?.toInt() ?: 8080
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { jackson(IndentedJson()) }
        // The Plugins phase runs before routing, so the token check and these headers apply before
        // any route handler answers.
        intercept(ApplicationCallPipeline.Plugins) {
            // Every request but "/" and a login POST needs a token header.
            if (except(listOf("/", "/login|post")) && call.request.header("token") == null) {
                call.respond(HttpStatusCode.Unauthorized)
                // finish() ends the pipeline after the 401, so no later intercept step or route
                // handler runs for that call.
                return@intercept finish()
            }
            if (only(listOf("/user"))) call.response.header("Cache-Control", "no-store")
            // Adds the demo cookie only when the request is a POST to /login.
            only(buildIntercept("/login", "post") { call.response.header("Set-Cookie", "token=demo") })
            // Each buildIntercept in the block is matched against the request on its own, so a GET
            // /user gets both headers; the method may be a lowercase string or an HttpMethod.
            only {
                buildIntercept("/user", "get") { call.response.header("X-Greeting", "hello") }
                buildIntercept("/user", HttpMethod.Get) { call.response.header("X-Checked", "yes") }
            }
            // Inverted match: the header is set on every request that passes the token check and
            // is not a GET to "/".
            except {
                buildIntercept("/", "get") { call.response.header("X-Private", "true") }
            }
        }
        routing {
            get("/") { call.respondText("home\n") }
            post("/login") { call.respondText("logged in\n") }
            get("/user") { call.respond(User("kuku", listOf("admin"))) }
        }
    }.start(wait = true)
}
