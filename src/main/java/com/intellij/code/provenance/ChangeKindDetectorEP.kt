package com.intellij.code.provenance

import com.intellij.openapi.editor.event.DocumentEvent

// The changeKindDetector extension point: tells who made an editor change, or null if it can't.
interface ChangeKindDetectorEP {
    fun detectKind(event: DocumentEvent): DocumentChangesKind?
}
