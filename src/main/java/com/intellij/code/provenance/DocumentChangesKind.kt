/*
 * Agents a recorded change is attributed to; each record stores the constant's name.
 */
package com.intellij.code.provenance

enum class DocumentChangesKind {
    CLAUDE_CODE_GENERATION,
    JUNIE_CODE_GENERATION,
    AI_CODE_GENERATION
}
