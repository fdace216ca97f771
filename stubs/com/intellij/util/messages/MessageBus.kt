// Stand-in for the IDE's message bus: a publisher calls every subscribed handler of its topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
    internal val connections = CopyOnWriteArrayList<MessageBusConnection>()

    fun connect(parentDisposable: Disposable) =
        MessageBusConnection(this).also { connections += it; Disposer.register(parentDisposable, it) }

    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            connections.flatMap { it.handlers[topic].orEmpty() }.forEach { method.invoke(it, *args.orEmpty()) }
        })
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
    internal val handlers = mutableMapOf<Topic<*>, MutableList<Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        handlers.getOrPut(topic) { mutableListOf() } += handler
    }

    override fun dispose() {
        bus.connections -= this
    }
}
