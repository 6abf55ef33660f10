package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool an agent may call: its name, what it tells the model, its argument schema, and the call. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema
    val effect: ToolEffect
    /** Whether calls may run side by side. */
    val concurrencySafe: Boolean

    suspend fun execute(call: ToolCall): ToolResult
}

/** One call of a tool, with the arguments the model gave. */
class ToolCall(val arguments: JsonNode)

/** What a call gives back: the text for the model and named outputs (a `summary` for a reader). */
data class ToolResult(val text: String, val outputs: List<ToolOutput>) {
    companion object {
        fun of(text: String, outputs: List<ToolOutput>) = ToolResult(text, outputs)
    }
}

data class ToolOutput(val key: String, val value: String)

/** What a tool does to the project. */
enum class ToolEffect { READ }

/** A call the tool cannot answer; [message] tells the model why and what to try next. */
class ToolError(message: String) : RuntimeException(message)
