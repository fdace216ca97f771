/*
 * Classifies a document edit from the MCP call info in the current thread context; edits made
 * outside an MCP tool call have no such info and yield null.
 */
package com.intellij.code.provenance.core.mcp.detection

import com.intellij.code.provenance.ChangeKindDetectorEP
import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.mcp.utils.detectKind
import com.intellij.concurrency.currentThreadContext
import com.intellij.mcpserver.getMcpCallInfoOrNull
import com.intellij.openapi.editor.event.DocumentEvent

class McpChangeKindDetector : ChangeKindDetectorEP {
    override fun detectKind(event: DocumentEvent): DocumentChangesKind? {
        return currentThreadContext().getMcpCallInfoOrNull()?.detectKind()
    }
}
