/*
 * Tests the request filters except, only and buildIntercept by running them inside a Plugins-phase
 * intercept. Each test reads back, from a response header, which branches fired for a given path
 * and method. A catch-all route answers every request with "ok", so the header depends only on the
 * intercept. A separate test checks that jackson(...) applies a JacksonConfiguration to the
 * ObjectMapper that both writes responses and reads request bodies.
 */
package me.kuku.ktor

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.pipeline.PipelineContext
import me.kuku.ktor.service.JacksonConfiguration
import me.kuku.ktor.service.jackson
import me.kuku.ktor.utils.buildIntercept
import me.kuku.ktor.utils.except
import me.kuku.ktor.utils.only
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The body that the Jackson test sends and receives.
 */
data class Item(val itemName: String)

/**
 * Names JSON properties in snake_case.
 */
class SnakeCase : JacksonConfiguration {
    override fun configuration(objectMapper: ObjectMapper) {
        objectMapper.propertyNamingStrategy = PropertyNamingStrategies.SNAKE_CASE
    }
}

class JobsTest {

    /** Serves every path and method; the intercept block writes what it saw into the "ran" header. */
    private fun withIntercept(
        block: suspend PipelineContext<Unit, ApplicationCall>.(MutableList<String>) -> Unit,
        requests: suspend HttpClient.() -> Unit
    ) = testApplication {
        application {
            intercept(ApplicationCallPipeline.Plugins) {
                // A fresh list for each call means the header describes this request alone. It is
                // set after block, so it keeps the order in which block appended entries, joined
                // with ", " as the assertions expect.
                val ran = mutableListOf<String>()
                block(ran)
                call.response.header("ran", ran.joinToString())
            }
        }
        // The tailcard path {...} with handle matches any path and any method, so routing never
        // rejects a test request.
        routing { route("{...}") { handle { call.respondText("ok") } } }
        client.requests()
    }

    /**
     * Returns the ran header of a request to path with the given method, or null when the header
     * is absent.
     */
    private suspend fun HttpClient.ran(path: String, method: HttpMethod = HttpMethod.Get) =
        request(path) { this.method = method }.headers["ran"]

    @Test
    fun listEntriesMatchPathAndMethod() = withIntercept({ ran ->
        val list = listOf("/", "/login|post")
        ran += "except ${except(list)}"
        ran += "only ${only(list)}"
        ran += "empty ${except(listOf())} ${only(listOf())}"
    }) {
        // A bare "/" entry matches GET "/" but, per the third assertion, not POST "/";
        // "/login|post" matches a POST to /login. With an empty list, except is true and only is
        // false for every request here.
        assertEquals("except false, only true, empty true false", ran("/"))
        assertEquals("except true, only false, empty true false", ran("/other"))
        assertEquals("except true, only false, empty true false", ran("/", HttpMethod.Post))
        assertEquals("except false, only true, empty true false", ran("/login", HttpMethod.Post))
    }

    @Test
    fun interceptQRunsItsBlocksOnlyOrExcept() = withIntercept({ ran ->
        var mode = "only"
        // exec adds a second block to the same interceptQ, and both run in that order whenever it
        // fires.
        val interceptQ = buildIntercept("/admin", "post") { ran += "$mode 1" }.exec { ran += "$mode 2" }
        only(interceptQ)
        // mode is read when the blocks run. A POST to /admin fires only the only branch, giving
        // "only 1, only 2". A GET to /admin fires only the except branch, giving "except 1, except
        // 2".
        mode = "except"
        interceptQ.except(this)
        // An interceptQ built with no path entries fires under except on every request, so "no
        // entries" ends both headers.
        except(buildIntercept { exec { ran += "no entries" } })
    }) {
        assertEquals("only 1, only 2, no entries", ran("/admin", HttpMethod.Post))
        assertEquals("except 1, except 2, no entries", ran("/admin"))
    }

    @Test
    fun blockFormsTestEachInterceptQOnItsOwn() = withIntercept({ ran ->
        only {
            buildIntercept("/a", "get") { ran += "only a" }
            buildIntercept("/a", HttpMethod.Get) { ran += "only a again" }
        }
        except {
            buildIntercept("/a", "get") { ran += "except a" }
            buildIntercept("/b", "get") { ran += "except b" }
        }
    }) {
        // On /a both only blocks fire and, of the except blocks, only the /b one does; on /b only
        // the /a except block fires, so each interceptQ is matched separately, not as a group.
        assertEquals("only a, only a again, except b", ran("/a"))
        assertEquals("except a", ran("/b"))
    }

    @Test
    fun jacksonUsesTheCustomisedObjectMapper() = testApplication {
        // SnakeCase maps itemName to item_name in both directions, which the GET and POST
        // assertions check.
        install(ContentNegotiation) { jackson(SnakeCase()) }
        routing {
            get("/item") { call.respond(Item("tea")) }
            post("/item") { call.respondText(call.receive<Item>().itemName) }
        }
        assertEquals("""{"item_name":"tea"}""", client.get("/item").bodyAsText())
        val received = client.post("/item") {
            contentType(ContentType.Application.Json)
            setBody("""{"item_name":"green tea"}""")
        }
        assertEquals("green tea", received.bodyAsText())
    }
}
