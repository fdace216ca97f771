/*
 * Exercises provenance recording end to end against the stubbed IDE. Each recording test opens a
 * project in a temporary directory and runs the startup activity so the listener subscribes. It
 * then publishes before and after events on the tool call topic around a simulated tool that
 * writes files, and reads the records back from .idea/provenance.jsonl once the project is closed.
 * The remaining tests check agent detection from client names, and that the detector answers only
 * inside an installed call context.
 */
package com.intellij.code.provenance.core.mcp

import com.intellij.code.provenance.DocumentChangesKind.AI_CODE_GENERATION
import com.intellij.code.provenance.DocumentChangesKind.CLAUDE_CODE_GENERATION
import com.intellij.code.provenance.DocumentChangesKind.JUNIE_CODE_GENERATION
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.getEmptyHash
import com.intellij.code.provenance.core.mcp.detection.McpChangeKindDetector
import com.intellij.code.provenance.core.mcp.listeners.ProvenanceStartupActivity
import com.intellij.code.provenance.core.mcp.utils.detectKind
import com.intellij.concurrency.installThreadContext
import com.intellij.mcpserver.ClientInfo
import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpToolDescriptor
import com.intellij.mcpserver.ToolCallListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class McpProvenanceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Every call gets id 0 and, by default, an empty argument object; arguments that are not a
     * JSON object make parsing throw.
     */
    private fun call(client: String, arguments: String = "{}") = McpCallInfo(0, ClientInfo(client), Json.parseToJsonElement(arguments).jsonObject)

    // Plays each call (arguments, then tool) in an opened project; returns all saved records.
    private fun records(vararg calls: Pair<String, () -> Unit>): List<JsonObject> {
        val project = Project(dir.toString())
        // Creating the listener service here subscribes it before the first event is published.
        runBlocking { ProvenanceStartupActivity().execute(project) }
        val publisher = application.messageBus.syncPublisher(ToolCallListener.TOPIC)
        for ((arguments, tool) in calls) {
            val call = call("Claude Code", arguments)
            // The tool runs between the two events, as a real tool call would change files between
            // them.
            publisher.beforeMcpToolCall(McpToolDescriptor(), call)
            tool()
            publisher.afterMcpToolCall(McpToolDescriptor(), emptyList(), null, call)
        }
        // close joins the services' background jobs before disposing them, so every record is on
        // disk before the log is read.
        project.close()
        val log = dir.resolve(".idea/provenance.jsonl")
        // No log file means nothing was ever recorded, which gives an empty list.
        return if (Files.exists(log)) Files.readAllLines(log).map { Json.parseToJsonElement(it).jsonObject } else emptyList()
    }

    /**
     * Returns a lambda, so the file is written when records runs the tool, not when the pair is
     * built.
     */
    private fun write(name: String, text: String) = { Files.writeString(dir.resolve(name), text); Unit }

    @Test
    fun `records a created file, then its change`() {
        // The log outlives each project session. The second read therefore returns this session's
        // creation record first, followed by the change record.
        records("""{"projectPath":"$dir","pathInProject":"A.kt"}""" to write("A.kt", "class A"))
        val (created, changed) = records("""{"options":{"filePath":"A.kt"}}""" to write("A.kt", "class B"))
        assertEquals(JsonPrimitive("CLAUDE_CODE_GENERATION"), created["kind"])
        assertEquals(JsonPrimitive(dir.resolve("A.kt").toString()), created["path"])
        // A.kt did not exist before the first call, so its old hash is that of empty content.
        assertEquals(listOf(getEmptyHash(), "class A".contentHash()).map(::JsonPrimitive), listOf(created["oldHash"], created["newHash"]))
        assertEquals(listOf("class A", "class B").map { JsonPrimitive(it.contentHash()) }, listOf(changed["oldHash"], changed["newHash"]))
    }

    @Test
    fun `records nothing when off, for another project, unchanged content, a directory or no path`() {
        val other = Files.createTempDirectory("other")
        Files.writeString(dir.resolve("same.kt"), "same")
        // The stub registry reads this system property. Clearing it right after the first session
        // lets the later records call run with recording on.
        System.setProperty("code.provenance.enabled", "false")
        val off = records("""{"pathInProject":"off.kt"}""" to write("off.kt", "x"))
        System.clearProperty("code.provenance.enabled")
        // Each case must leave no record: a different projectPath, a subfolder that does not
        // exist, content written unchanged, a directory path, and arguments with no path at all.
        assertEquals(emptyList<JsonObject>(), off + records(
            """{"projectPath":"$other","pathInProject":"new.kt"}""" to write("new.kt", "x"),
            """{"projectPath":"$dir/no","pathInProject":"no.kt"}""" to write("no.kt", "x"),
            """{"pathInProject":"same.kt"}""" to write("same.kt", "same"),
            """{"pathInProject":"."}""" to {},
            """{"text":"x"}""" to {}
        ))
    }

    @Test
    fun `detectKind tells the agent from the client name`() {
        // A name that mentions both agents gives Claude, so the Claude match is checked first.
        assertEquals(CLAUDE_CODE_GENERATION, call("Junie via Claude").detectKind())
        // Lowercase junie still matches, so the name comparison ignores case.
        assertEquals(JUNIE_CODE_GENERATION, call("junie").detectKind())
        // A client naming neither agent falls back to the generic kind.
        assertEquals(AI_CODE_GENERATION, call("Cursor").detectKind())
    }

    @Test
    fun `detector answers only during an MCP call`() {
        val event = object : DocumentEvent {}
        // Outside installThreadContext the stub's thread context is empty, so no call is found.
        assertNull(McpChangeKindDetector().detectKind(event))
        assertEquals(JUNIE_CODE_GENERATION, installThreadContext(call("Junie")) { McpChangeKindDetector().detectKind(event) })
    }
}
