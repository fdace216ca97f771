// Stand-in for the IDE's Disposable and Disposer: disposing a parent disposes its registered children first.
package com.intellij.openapi

import java.util.IdentityHashMap

interface Disposable {
    fun dispose()
}

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() } += child
    }

    @Synchronized
    fun dispose(disposable: Disposable) {
        children.remove(disposable)?.forEach(::dispose)
        disposable.dispose()
    }
}
