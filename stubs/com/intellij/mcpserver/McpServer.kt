// Stand-in for the IDE's MCP server API.
package com.intellij.mcpserver

import com.intellij.util.messages.Topic
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject

class ClientInfo(val name: String)

class McpCallInfo(val callId: Int, val clientInfo: ClientInfo, val rawArguments: JsonObject) : AbstractCoroutineContextElement(McpCallInfo) {
    companion object Key : CoroutineContext.Key<McpCallInfo>
}

fun CoroutineContext.getMcpCallInfoOrNull(): McpCallInfo? = this[McpCallInfo]

class McpToolDescriptor

interface McpToolSideEffectEvent

interface ToolCallListener {
    fun beforeMcpToolCall(mcpToolDescriptor: McpToolDescriptor, additionalData: McpCallInfo)

    fun afterMcpToolCall(mcpToolDescriptor: McpToolDescriptor, events: List<McpToolSideEffectEvent>, error: Throwable?, callInfo: McpCallInfo)

    companion object {
        val TOPIC = Topic(ToolCallListener::class.java)
    }
}
