package com.altatix.ai

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Reads what a model wrote as JSON, never throwing. */
object ModelJson {
    private val mapper = JsonMapper.builder().build()
    private val FENCE = Regex("```(?:json)?\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)

    /** The JSON object in [text], fenced or bare; null when there is none. */
    fun read(text: String): JsonNode? = try {
        val body = FENCE.find(text)?.groupValues?.get(1) ?: text
        mapper.readTree(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1)).takeIf { it.isObject }
    } catch (e: Exception) {
        null
    }

    /** The elements when [field] is an array, else none. */
    fun array(node: JsonNode, field: String): List<JsonNode> =
        node.get(field)?.takeIf { it.isArray }?.toList() ?: emptyList()

    /** The text when [field] is a string, else null. */
    fun string(node: JsonNode, field: String): String? =
        node.get(field)?.takeIf { it.isString }?.stringValue()

    /** The string elements of [field] when it is an array, else none. */
    fun strings(node: JsonNode, field: String): List<String> =
        array(node, field).filter { it.isString }.map { it.stringValue() }
}
