package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The chat models the host hands in, with their [settings]. A plain instance chats on the light
 * model when there is one, else on the main one; [configured] always on the main one.
 */
class AiModels(
    val settings: Settings,
    private val model: ChatModel?,
    private val lightModel: ChatModel? = null,
) {
    /** Whether a callable model is set up, and the names of the main and light models. */
    data class Settings(val available: Boolean, val model: String, val lightModel: String? = null)

    /** The main model, for [configured]. */
    internal val main: ChatModel? get() = model

    /** One request, under a [purpose] that names the job. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        val chosen = lightModel ?: model ?: throw AiFailure("AI_OFF", "No AI model is set up for $purpose.")
        return try {
            runInterruptible(Dispatchers.IO) { chosen.chat(request) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: AiFailure) {
            throw e
        } catch (e: Exception) {
            throw AiFailure("AI_FAILED", e.message ?: e.javaClass.simpleName)
        }
    }
}

/** The same models with every chat sent to the configured main model. */
fun AiModels.configured(): AiModels = AiModels(settings.copy(lightModel = null), main, null)
