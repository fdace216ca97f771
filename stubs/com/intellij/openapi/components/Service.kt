// Stand-in for the IDE's Service annotation.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
    enum class Level { PROJECT }
}
