// Stand-in for the IDE's message bus: a publisher calls every subscribed handler of its topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
    internal val handlers = CopyOnWriteArrayList<Triple<MessageBusConnection, Topic<*>, Any>>()

    fun connect(parentDisposable: Disposable) = MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

    /**
     * In this stub a throwing handler stops delivery to later handlers, unlike the IDE's bus,
     * which still calls them.
     */
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            handlers.filter { it.second == topic }.forEach { method.invoke(it.third, *args.orEmpty()) }
        })
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.handlers += Triple(this, topic, handler)
    }

    override fun dispose() {
        bus.handlers.removeIf { it.first == this }
    }
}
