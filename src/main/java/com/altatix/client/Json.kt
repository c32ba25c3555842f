package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper of the client classes: Kotlin-aware, and lenient about fields it does not know. */
object Json {
    /**
     * Unknown fields are skipped rather than failing, so JSON carrying extra fields still reads
     * into these classes.
     */
    val mapper: ObjectMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** [value] as compact JSON text. */
    fun write(value: Any): String = mapper.writeValueAsString(value)
}
