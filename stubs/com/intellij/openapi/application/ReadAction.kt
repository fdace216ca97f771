// Stand-in for the IDE's read actions: the stand-in has no read lock, so the block just runs.
package com.intellij.openapi.application

fun <T> runReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()
