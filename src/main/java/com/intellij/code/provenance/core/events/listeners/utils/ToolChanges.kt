/*
 * Builds and stores provenance records for files changed during a tool call.
 * createToolDocumentChange turns one change into a flat JSON object with the kind's name, the file
 * path, the content hashes before and after, a timestamp and a duration. saveToolChange appends
 * that object to .idea/provenance.jsonl under the real project directory, one record per line.
 */
package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun createToolDocumentChange(kind: DocumentChangesKind, file: VirtualFile, oldHash: Long, newHash: Long, timestamp: Long, durationMs: Long) =
    buildJsonObject {
        put("kind", kind.name)
        put("path", file.path)
        put("oldHash", oldHash)
        put("newHash", newHash)
        put("timestamp", timestamp)
        put("durationMs", durationMs)
    }

// Appends the change as one JSON line to .idea/provenance.jsonl under the project directory.
fun saveToolChange(project: Project, change: JsonObject) {
    val log = getProjectDirectory(project).resolve(".idea/provenance.jsonl")
    // The .idea folder may not exist yet in a fresh project.
    Files.createDirectories(log.parent)
    // CREATE with APPEND makes the file on the first record and never truncates it. JsonObject
    // prints as compact JSON with no line breaks, so each record stays on its own line.
    Files.writeString(log, "$change\n", CREATE, APPEND)
}
