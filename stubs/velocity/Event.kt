// Stand-in for Velocity's event API: @Subscribe methods of registered listeners receive each fired event.
package com.velocitypowered.api.event

annotation class Subscribe

class EventManager {
    private val listeners = mutableListOf<Pair<Any, Any>>()

    fun register(plugin: Any, listener: Any) {
        listeners += plugin to listener
    }

    fun unregisterListeners(plugin: Any) {
        listeners.removeAll { it.first == plugin }
    }

    fun fire(event: Any) = listeners.toList().forEach { (_, listener) ->
        listener.javaClass.methods
            .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.singleOrNull()?.isInstance(event) == true }
            .forEach { it.invoke(listener, event) }
    }
}
