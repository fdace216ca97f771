// Plays the IDE and its MCP server for one tool call: PROJECT_DIR CLIENT_NAME ARGUMENTS_JSON.
package example

import com.intellij.code.provenance.ChangeKindDetectorEP
import com.intellij.concurrency.installThreadContext
import com.intellij.mcpserver.ClientInfo
import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpToolDescriptor
import com.intellij.mcpserver.ToolCallListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * plugin.xml is read from the classpath through the loader of ProjectActivity; if it is missing,
 * the !! throws before anything runs.
 */
private val plugin = ProjectActivity::class.java.getResource("/META-INF/plugin.xml")!!.readText()

/**
 * Each matching tag is loaded by its implementation class name and built with a no-argument
 * constructor; the sequence is lazy, so every call makes fresh instances.
 */
private fun extensions(tag: String) = Regex("<$tag implementation=\"([^\"]+)\"").findAll(plugin)
    .map { Class.forName(it.groupValues[1]).getDeclaredConstructor().newInstance() }

fun main(args: Array<String>) {
    // Fewer than three arguments make this destructuring throw.
    val (dir, client, arguments) = args
    val project = Project(dir)
    // Startup activities run before the call is published, so the listener service has subscribed
    // by then.
    runBlocking { extensions("postStartupActivity").forEach { (it as ProjectActivity).execute(project) } }

    val call = McpCallInfo(1, ClientInfo(client), Json.parseToJsonElement(arguments).jsonObject)
    val publisher = application.messageBus.syncPublisher(ToolCallListener.TOPIC)
    publisher.beforeMcpToolCall(McpToolDescriptor(), call)
    // Only arguments that carry text make the host play the tool: it writes that text to
    // pathInProject, which must then be present.
    call.rawArguments["text"]?.let { text ->
        val file = Path.of(dir, call.rawArguments["pathInProject"]!!.jsonPrimitive.content)
        Files.writeString(Files.createDirectories(file.parent).resolve(file.fileName), text.jsonPrimitive.content)
        // Detectors run with the call installed as thread context, which is where they look for
        // it.
        installThreadContext(call) {
            extensions("changeKindDetector").forEach { println("detected: ${(it as ChangeKindDetectorEP).detectKind(object : DocumentEvent {})}") }
        }
    }
    publisher.afterMcpToolCall(McpToolDescriptor(), emptyList(), null, call)
    // Closing waits for the services' background work, so the log read below is complete.
    project.close()

    val log = Path.of(dir, ".idea/provenance.jsonl")
    if (Files.exists(log)) Files.readAllLines(log).forEach(::println)
}
