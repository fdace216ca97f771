// Stand-in for the IDE's application and its message bus.
package com.intellij.util

import com.intellij.util.messages.MessageBus

class Application {
    val messageBus = MessageBus()
}

val application = Application()
