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
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.w3c.dom.Element

private val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(ProjectActivity::class.java.getResourceAsStream("/META-INF/plugin.xml"))

private fun extensions(tag: String) = plugin.getElementsByTagName(tag).let { nodes ->
    (0 until nodes.length).map { Class.forName((nodes.item(it) as Element).getAttribute("implementation")).getDeclaredConstructor().newInstance() }
}

fun main(args: Array<String>) {
    val (dir, client, arguments) = args
    val project = Project(dir)
    runBlocking { extensions("postStartupActivity").forEach { (it as ProjectActivity).execute(project) } }

    val call = McpCallInfo(1, ClientInfo(client), Json.parseToJsonElement(arguments).jsonObject)
    val tool = McpToolDescriptor()
    val publisher = application.messageBus.syncPublisher(ToolCallListener.TOPIC)
    publisher.beforeMcpToolCall(tool, call)
    call.rawArguments["text"]?.let { text ->
        val file = Path.of(dir, call.rawArguments["pathInProject"]!!.jsonPrimitive.content)
        Files.createDirectories(file.parent)
        Files.writeString(file, text.jsonPrimitive.content)
        installThreadContext(call) {
            extensions("changeKindDetector").forEach { println("detected: ${(it as ChangeKindDetectorEP).detectKind(object : DocumentEvent {})}") }
        }
    }
    publisher.afterMcpToolCall(tool, emptyList(), null, call)
    project.close()

    val log = Path.of(dir, ".idea/provenance.jsonl")
    if (Files.exists(log)) Files.readAllLines(log).forEach(::println)
}
