/*
 * Recording is on unless the registry key code.provenance.enabled is set to false.
 */
package com.intellij.code.provenance.core

import com.intellij.openapi.util.registry.Registry

object ProvenanceRegistry {
    fun isProvenanceEnabled(): Boolean = Registry.`is`("code.provenance.enabled", true)
}
