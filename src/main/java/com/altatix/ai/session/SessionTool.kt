package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool offered to the model. [check] validates a submission before [run]'s work; without a run
 * the check's answer is the result.
 */
class SessionTool(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema,
    val acts: Boolean = false,
    val batchable: Boolean = false,
    val cacheable: Boolean = false,
    val ends: Boolean = false,
    val writes: Boolean = false,
    val check: (suspend (JsonNode) -> String)? = null,
    private val run: (suspend (JsonNode) -> String)? = null,
) {
    suspend fun run(args: JsonNode): String {
        val checked = check?.invoke(args)
        val work = this.run ?: return checked ?: error("The tool $name has neither a check nor a run.")
        return work(args)
    }
}
