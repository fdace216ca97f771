/*
 * Maps an MCP call's client name to the kind of AI document change, falling back to generic AI
 * generation.
 */
package com.intellij.code.provenance.core.mcp.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.mcpserver.McpCallInfo

fun McpCallInfo.detectKind(): DocumentChangesKind {
  // Lowercasing makes the matching case-insensitive, and "claude" is tested first, so a name
  // containing both words maps to Claude.
  val agentName = clientInfo.name.lowercase()
  return when {
    agentName.contains("claude") -> DocumentChangesKind.CLAUDE_CODE_GENERATION
    agentName.contains("junie") -> DocumentChangesKind.JUNIE_CODE_GENERATION
    else -> DocumentChangesKind.AI_CODE_GENERATION
  }
}
