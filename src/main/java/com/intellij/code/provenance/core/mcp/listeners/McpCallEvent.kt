package com.intellij.code.provenance.core.mcp.listeners

/**
 * Stores the cached content state for an MCP tool call.
 *
 * @property oldContentHash the hash of the file content before tool execution, or null if there was none
 * @property filePath the file path taken from the tool call arguments
 * @property startTimestamp the timestamp when the tool call started
 */
internal data class McpCallEvent(val oldContentHash: Long?, val filePath: String, val startTimestamp: Long = System.currentTimeMillis())
