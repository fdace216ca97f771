// Stand-in for the IDE's project: a directory and its project services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

class Project(val basePath: String) {
    private val scope = CoroutineScope(SupervisorJob())
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
        it.getDeclaredConstructor(Project::class.java, CoroutineScope::class.java).newInstance(this, scope)
    })

    // Lets the services' background work finish, then disposes them.
    fun close() {
        runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
        services.values.filterIsInstance<Disposable>().forEach(Disposer::dispose)
        scope.cancel()
    }
}
