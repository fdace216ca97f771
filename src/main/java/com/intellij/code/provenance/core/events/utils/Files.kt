package com.intellij.code.provenance.core.events.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.ByteBuffer
import java.nio.file.Path
import java.security.MessageDigest

// Real path, as the listener compares it with real paths from tool calls.
fun getProjectDirectory(project: Project): Path = Path.of(project.basePath).toRealPath()

fun findVirtualFileByPath(project: Project, path: String, refreshIfNeeded: Boolean): VirtualFile? =
    VfsUtil.findFile(getProjectDirectory(project).resolve(path), refreshIfNeeded)

fun decodeCurrentContent(file: VirtualFile, project: Project): String? =
    if (file.isValid) String(file.contentsToByteArray(), file.charset) else null

// The first 64 bits of the content's SHA-256.
fun String.contentHash(): Long = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(toByteArray())).long

fun getEmptyHash(): Long = "".contentHash()
