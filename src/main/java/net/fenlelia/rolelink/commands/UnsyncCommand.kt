/*
 * Handles `/dcunlink`, which removes a player's Discord link. It checks permission, then that the
 * sender is a player, then looks up the stored Discord ID for the player's UUID. Every configured
 * role the member currently holds is removed, the link entry is deleted and saved, the
 * remove-reward console command is started and the player is told it succeeded. Registration
 * happens when the `command` property initializes.
 */
package net.fenlelia.rolelink.commands

import com.velocitypowered.api.proxy.Player
import dev.jorel.commandapi.CommandTree
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.dv8tion.jda.api.entities.Role
import net.kyori.adventure.text.minimessage.MiniMessage

class UnsyncCommand() {

    private val mm: MiniMessage = MiniMessage.miniMessage()

    private val main: Main = Main.instance

    val command = CommandTree("dcunlink")
            .executes({ sender, args ->
                if (!sender.hasPermission("rolelink.unsync")){
                    // A missing permission is answered with the generic error message.
                    sender.sendMessage(mm.deserialize(ConfigManager.messages.error))
                    return@executes
                }

                if (sender !is Player) {
                    sender.sendMessage(mm.deserialize(ConfigManager.messages.playerOnly))
                    return@executes
                }
                val player = sender

                unsync(player)
            }).register()

    private fun unsync(player: Player) {
        // A player with no stored link gets `noLink`, and nothing else changes.
        if (ConfigManager.players.playerList[player.uniqueId.toString()] == null) {
            player.sendMessage(mm.deserialize(ConfigManager.messages.noLink))
            return
        }

        val guild = main.jda.getGuildById(ConfigManager.settings.guildId)!!
        // A member who has left the guild holds no roles, so only the link is removed.
        val member = guild.getMemberById(ConfigManager.players.playerList[player.uniqueId.toString()]!!.discordId)


        val roles = ConfigManager.settings.roles
        val rolesToRemove: MutableList<Role> = ArrayList()

        // Permission keys are ignored here. Every mapped role the member holds is removed, e.g. a
        // member with roles 111 and 222 from the map loses both whatever permissions the player
        // has now.
        for ((key, value) in roles) {
            val discordRole = guild.getRoleById(value)
            if (discordRole != null && member != null && member.roles.contains(discordRole)) {
                rolesToRemove.add(discordRole)
            }
        }

        // If there is no member or nothing to remove, no Discord request is sent, but the link is
        // still deleted below.
        if (member != null && rolesToRemove.isNotEmpty()) {
            guild.modifyMemberRoles(member, emptyList(), rolesToRemove)
                .queue({ _ -> }, { error -> })
        }
        // The role change is queued asynchronously, so the entry is removed and saved without
        // waiting for its result.
        ConfigManager.players.playerList.remove(player.uniqueId.toString())
        ConfigManager.save()

        val removeRewardCommand = ConfigManager.settings.removeRewardCommand.replace("{player}", player.username)
        // The command's future is not awaited, so the success message follows at once.
        main.server.commandManager.executeAsync(main.server.consoleCommandSource, removeRewardCommand)
        player.sendMessage(mm.deserialize(ConfigManager.messages.unlinkSuccess))

    }
}
