package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Creates the listener service when a project opens, so that it subscribes to MCP tool calls.
 */
internal class ProvenanceStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        ProvenanceToolCallListener.getInstance(project)
    }
}
