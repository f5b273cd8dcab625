/*
 * Sets the bot's Discord activity when the JDA session becomes ready, if the bot settings enable
 * it, from the configured type and status.
 */
package net.fenlelia.rolelink.events

import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.dv8tion.jda.api.entities.Activity
import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.hooks.EventListener

class ReadyListener(private val plugin: Main) : EventListener {
    override fun onEvent(event: GenericEvent) {
        if (event !is ReadyEvent) return

        if(!ConfigManager.settings.botSettings.enable) return

        try {
            val presence = event.jda.presence
            val activity = ConfigManager.settings.botSettings.type
            val status = ConfigManager.settings.botSettings.status
            // valueOf takes the exact constant name, such as PLAYING; any other type throws
            // IllegalArgumentException, which is logged and leaves the presence unchanged.
            presence.activity = Activity.of(Activity.ActivityType.valueOf(activity), status)
        } catch (e: IllegalArgumentException) {
            plugin.logger.info("Status Error: " + e.message)
        }
    }
}
