/*
 * Records a provenance change for files that MCP tool calls edit. Before a call, the listener
 * takes a file path from the JSON arguments and skips calls aimed at another project. It then
 * caches the file's content hash under the call id. After the call it removes that entry and
 * re-reads the file on an IO coroutine. If no hash was captured or the hash changed, it saves a
 * tool change with the call's duration. An after-call with no cached entry does nothing.
 */
package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.listeners.utils.createToolDocumentChange
import com.intellij.code.provenance.core.events.listeners.utils.saveToolChange
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.decodeCurrentContent
import com.intellij.code.provenance.core.events.utils.findVirtualFileByPath
import com.intellij.code.provenance.core.events.utils.getEmptyHash
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.code.provenance.core.mcp.utils.detectKind
import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpToolDescriptor
import com.intellij.mcpserver.McpToolSideEffectEvent
import com.intellij.mcpserver.ToolCallListener
import com.intellij.mcpserver.impl.util.getProjectPathParameterName
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal val logger = Logger.getInstance(ProvenanceToolCallListener::class.java)

@Service(Service.Level.PROJECT)
internal class ProvenanceToolCallListener(private val project: Project, private val scope: CoroutineScope) : Disposable {

    companion object {
        fun getInstance(project: Project): ProvenanceToolCallListener = project.getService(ProvenanceToolCallListener::class.java)
    }

    // Keyed by MCP call id; the before and after callbacks share state only through this map, and
    // each entry lives from one call's start to its end.
    private val contentHashCache = ConcurrentHashMap<Int, McpCallEvent>()

    private val projectPath: Path = getProjectDirectory(project)

    init {
        // The connection uses this service as its parent disposable, so the subscription ends when
        // the service is disposed.
        application.messageBus.connect(this).subscribe(ToolCallListener.TOPIC, object : ToolCallListener {

            override fun beforeMcpToolCall(
                mcpToolDescriptor: McpToolDescriptor,
                additionalData: McpCallInfo
            ) {
                if (!ProvenanceRegistry.isProvenanceEnabled()) return

                // A call that names a project path only proceeds when that path resolves inside
                // this project's directory; calls without that argument are not filtered here.
                val projectPathFromMcpCall = findProjectPath(additionalData.rawArguments)

                if (projectPathFromMcpCall != null) {
                    val path = Paths.get(projectPathFromMcpCall)
                    // toRealPath fails for a path that does not exist, and such a call is then
                    // ignored.
                    val mcpPath = runCatching { path.normalize().toRealPath() }.getOrNull() ?: return
                    // Path.startsWith compares whole name elements, so "/work/proj2" is not inside
                    // "/work/proj".
                    if (!mcpPath.startsWith(projectPath)) {
                        return
                    }
                }

                val rawPath = findPathInJsonObjects(additionalData.rawArguments) ?: return
                // A file that does not exist yet is cached with a null hash, so whatever the tool
                // creates counts as new content.
                val file = findVirtualFileByPath(project, rawPath, true) ?: run {
                    contentHashCache[additionalData.callId] = McpCallEvent(null, rawPath)
                    return
                }
                if (file.isDirectory) return

                try {
                    // If decoding yields null, the cached hash is null and the after-call treats
                    // the result as a new file.
                    val decodedContent = runReadAction {
                        decodeCurrentContent(file, project)
                    }
                    val currentContentHash = decodedContent?.contentHash()
                    contentHashCache[additionalData.callId] = McpCallEvent(
                        oldContentHash = currentContentHash,
                        filePath = rawPath
                    )
                } catch (e: Exception) {
                    // Nothing is cached on failure, so the matching after-call returns early.
                    logger.warn("Failed to capture content hash before tool call for file: $rawPath", e)
                }
            }

            override fun afterMcpToolCall(
                mcpToolDescriptor: McpToolDescriptor,
                events: List<McpToolSideEffectEvent>,
                error: Throwable?,
                callInfo: McpCallInfo
            ) {
                if (!ProvenanceRegistry.isProvenanceEnabled()) return

                // Removing the entry means each call id is processed at most once; calls skipped
                // before the tool ran have no entry and stop here.
                val callEvent = contentHashCache.remove(callInfo.callId) ?: return
                val endTimestamp = System.currentTimeMillis()
                // Wall-clock time since the before-call, e.g. a start of 1000 and an end of 1450
                // give 450 ms.
                val duration = endTimestamp - callEvent.startTimestamp

                // A file that is still missing after the call is ignored.
                val file = findVirtualFileByPath(project, callEvent.filePath, true) ?: return

                scope.launch(Dispatchers.IO) {
                    try {
                        // A synchronous, non-recursive refresh updates the file's VFS state so the
                        // read below sees what the tool wrote to disk.
                        file.refresh(false, false)
                        val decodedContent = readAction {
                            decodeCurrentContent(file, project)
                        } ?: return@launch
                        val currentContentHash = decodedContent.contentHash()

                        // Only save if content changed or was new file
                        if (callEvent.oldContentHash == null || callEvent.oldContentHash != currentContentHash) {
                            // A null old hash stands for a new file and is replaced by the
                            // empty-content hash; equal hashes mean the tool left the content
                            // unchanged, and nothing is saved.
                            val documentChange = createToolDocumentChange(
                                callInfo.detectKind(),
                                file,
                                callEvent.oldContentHash ?: getEmptyHash(),
                                currentContentHash,
                                endTimestamp,
                                durationMs = duration
                            )

                            saveToolChange(project, documentChange)
                        }
                    } catch (e: Exception) {
                        logger.warn("Failed to process content after tool call for file: ${callEvent.filePath}", e)
                    }
                }
            }
        })
    }

    // Only the top-level arguments object is checked; a missing key, a non-primitive value or JSON
    // null gives null.
    private fun findProjectPath(obj: Any?): String? {
        if (obj is JsonObject) {
            if (obj.containsKey(getProjectPathParameterName())) {
                val value = obj[getProjectPathParameterName()]
                if (value is JsonPrimitive) {
                    value.contentOrNull?.let { return it }
                }
            }
        }

        return null
    }

    // Searches depth-first for the first top-level key containing "path" in any case, other than
    // the project-path parameter, whose value is a primitive. Only after that does it recurse into
    // each value. For example, {"filePath":"a.kt"} gives "a.kt", and {"args":{"path":"b.kt"}}
    // gives "b.kt" through recursion. Arrays are not searched.
    private fun findPathInJsonObjects(obj: Any?): String? {
        if (obj is JsonObject) {
            obj.entries.forEach { (key, value) ->
                if (key == getProjectPathParameterName()) return@forEach

                if (key.lowercase().contains("path")) {
                    if (value is JsonPrimitive) {
                        value.contentOrNull?.let { return it }
                    }
                }
            }

            obj.values.forEach { value ->
                val result = findPathInJsonObjects(value)
                if (result != null) return result
            }
        }
        return null
    }

    // Pending entries are dropped, so calls still running at disposal record nothing.
    override fun dispose() = contentHashCache.clear()
}
