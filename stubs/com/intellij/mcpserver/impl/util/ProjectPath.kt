// Stand-in for the IDE's MCP server: the name of the project path argument.
package com.intellij.mcpserver.impl.util

fun getProjectPathParameterName() = "projectPath"
