package me.kuku.ktor.service

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Implementations receive the ObjectMapper to customize it in place.
 */
interface JacksonConfiguration {
    fun configuration(objectMapper: ObjectMapper)
}
