// Stand-in for the IDE's virtual file system, read straight from disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(private val file: Path) {
    val path: String get() = file.toString()
    val isDirectory: Boolean get() = Files.isDirectory(file)
    val isValid: Boolean get() = Files.exists(file)
    val charset = Charsets.UTF_8

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

    // Nothing is cached, so there is nothing to refresh.
    fun refresh(asynchronous: Boolean, recursive: Boolean) {}
}

object VfsUtil {
    fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = if (Files.exists(file)) VirtualFile(file) else null
}
