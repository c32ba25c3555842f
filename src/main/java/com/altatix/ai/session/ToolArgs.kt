package com.altatix.ai.session

import tools.jackson.databind.JsonNode

/** Reads a tool call's arguments. */
object ToolArgs {
    /** The argument as text (a string, or a number's digits), trimmed; null when absent or blank. */
    fun text(args: JsonNode, name: String): String? {
        val node = args.get(name) ?: return null
        val raw = when {
            node.isString -> node.stringValue()
            node.isNumber -> node.asString()
            else -> null
        }
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** The argument as [text], refusing the call when it is not given. */
    fun required(args: JsonNode, name: String): String = text(args, name) ?: throw SessionRefusal("Give $name.")

    /** The argument as a whole number, given as a number or as a string of digits; null otherwise. */
    fun int(args: JsonNode, name: String): Int? {
        val node = args.get(name) ?: return null
        return when {
            node.isIntegralNumber && node.canConvertToInt() -> node.intValue()
            node.isString -> node.stringValue().trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()
            else -> null
        }
    }
}
