// Stand-in for the IDE's read actions: the block runs at once.
package com.intellij.openapi.application

fun <T> runReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()
