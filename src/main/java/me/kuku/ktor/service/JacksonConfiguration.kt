package me.kuku.ktor.service

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.serialization.jackson.jackson
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig

/**
 * Implementations receive the ObjectMapper to customize it in place.
 */
interface JacksonConfiguration {
    fun configuration(objectMapper: ObjectMapper)
}

/**
 * Registers Ktor's Jackson converter and hands its ObjectMapper to jacksonConfiguration.
 */
fun ContentNegotiationConfig.jackson(jacksonConfiguration: JacksonConfiguration) {
    jackson { jacksonConfiguration.configuration(this) }
}
