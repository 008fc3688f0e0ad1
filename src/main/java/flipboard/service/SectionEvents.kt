/*
 * Defines the event posted when the user gains a section, and one app-wide bus that carries it to
 * listeners.
 */
package flipboard.service

import flipboard.toolbox.EventBus

/** The user got a new section ([remoteId]): created a board, followed a section... */
class SectionAddedEvent(val user: User, val remoteId: String)

/** App-wide events about the user's sections. */
object SectionEvents {
    @JvmField
    val eventBus = EventBus<SectionAddedEvent>()
}
