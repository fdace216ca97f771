package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

data class ToolDocumentChange(
    val kind: DocumentChangesKind,
    val path: String,
    val oldHash: Long,
    val newHash: Long,
    val timestamp: Long,
    val durationMs: Long
)

fun createToolDocumentChange(kind: DocumentChangesKind, file: VirtualFile, oldHash: Long, newHash: Long, timestamp: Long, durationMs: Long) =
    ToolDocumentChange(kind, file.path, oldHash, newHash, timestamp, durationMs)

/**
 * Appends the change as one JSON line to .idea/provenance.jsonl under the project directory.
 */
fun saveToolChange(project: Project, change: ToolDocumentChange) {
    val log = getProjectDirectory(project).resolve(".idea/provenance.jsonl")
    Files.createDirectories(log.parent)
    val line = buildJsonObject {
        put("kind", JsonPrimitive(change.kind.name))
        put("path", JsonPrimitive(change.path))
        put("oldHash", JsonPrimitive(change.oldHash))
        put("newHash", JsonPrimitive(change.newHash))
        put("timestamp", JsonPrimitive(change.timestamp))
        put("durationMs", JsonPrimitive(change.durationMs))
    }
    Files.writeString(log, "$line\n", CREATE, APPEND)
}
