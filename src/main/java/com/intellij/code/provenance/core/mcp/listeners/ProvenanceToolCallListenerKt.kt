package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.openapi.diagnostic.Logger

/**
 * File-level logger for both tool call hooks, named after the listener class.
 */
internal val logger = Logger.getInstance(ProvenanceToolCallListener::class.java)
