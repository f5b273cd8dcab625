// Stand-in for JDA-Utilities' EventWaiter: a JDA listener that nothing here waits on.
package com.jagrosh.jdautilities.commons.waiter

import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.hooks.EventListener

class EventWaiter : EventListener {
    override fun onEvent(event: GenericEvent) {}
}
