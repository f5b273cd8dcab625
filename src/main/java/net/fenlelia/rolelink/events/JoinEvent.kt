package net.fenlelia.rolelink.events

import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.player.ServerPostConnectEvent
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.dv8tion.jda.api.entities.Role
import net.kyori.adventure.text.minimessage.MiniMessage

class JoinEvent {

    @Subscribe
    fun onServerPostConnectEvent(e: ServerPostConnectEvent) {
        val player = e.player
        val mm = MiniMessage.miniMessage()
        val main = Main.instance

        val playerList = ConfigManager.players.playerList
        if (playerList.containsKey(player.uniqueId.toString())) {

            // Throws if the configured guild is not in JDA's cache.
            val guild = main.jda.getGuildById(ConfigManager.settings.guildId.toLong())!!
            // Members not in JDA's cache end the handler, so no message is sent.
            val member = guild.getMemberById(playerList[player.uniqueId.toString()]!!.discordId) ?: return
            val roles = ConfigManager.settings.roles

            val rolesToAdd = mutableListOf<Role>()
            val rolesToRemove = mutableListOf<Role>()

            // Sync Discord roles with the player's permissions
            for ((permission, discordRoleId) in roles) {
                // Configured role IDs missing from the guild are skipped.
                val discordRole = guild.getRoleById(discordRoleId) ?: continue
                if (player.hasPermission(permission)) {
                    if (!member.roles.contains(discordRole)) rolesToAdd += discordRole
                } else {
                    if (member.roles.contains(discordRole)) rolesToRemove += discordRole
                }
            }

            // One request applies both lists, and it is skipped when nothing changed. A failure is
            // logged and the player gets the error message instead of updateRoles.
            if (rolesToAdd.isNotEmpty() || rolesToRemove.isNotEmpty()) {
                guild.modifyMemberRoles(member, rolesToAdd, rolesToRemove)
                    .queue({ player.sendMessage(mm.deserialize(ConfigManager.messages.updateRoles)) }, { error ->
                        main.logger.error("Role sync failed: " + error.message)
                        player.sendMessage(mm.deserialize(ConfigManager.messages.error))
                    })
                return
            }

            // Sent to every linked player on each server connect when no roles changed.
            player.sendMessage(mm.deserialize(ConfigManager.messages.updateRoles))
        }
    }
}
