/*
 * Handles `/dclink <username>`, which links a proxy player to a member of the configured Discord
 * guild once that member confirms by direct message. The command checks that the sender is a
 * player with permission, finds the guild member by name and refuses players already linked. It
 * then opens a DM and waits once for that member's reply. `handleReply` turns a "yes" into granted
 * roles, a stored link, a saved config and a console reward command, and turns a "no" into denial
 * messages on both sides. Registration happens when the `command` property initializes, so
 * building an instance registers the command.
 */
package net.fenlelia.rolelink.commands

import com.velocitypowered.api.proxy.Player
import dev.jorel.commandapi.CommandTree
import dev.jorel.commandapi.arguments.StringArgument
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.fenlelia.rolelink.config.PlayerData
import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.Role
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import net.kyori.adventure.text.minimessage.MiniMessage
import java.time.Duration

class SyncCommand {

    private val mm: MiniMessage = MiniMessage.miniMessage()
    /**
     * Read at construction, so this class must be instantiated after `Main`'s constructor has
     * assigned `instance`, or the `lateinit` access throws.
     */
    private val main: Main = Main.instance

    //Command
    val command = CommandTree("dclink")
            .then(StringArgument("username").setOptional(false).executes({ sender, args ->
                if (sender !is Player){
                    sender.sendMessage(mm.deserialize(ConfigManager.messages.playerOnly))
                    return@executes
                }
                if (!sender.hasPermission("rolelink.use")){
                    sender.sendMessage(mm.deserialize(ConfigManager.messages.noPermission))
                    return@executes
                }

                val player = sender

                val strArg = args.get(0)

                if (strArg == null) {
                    sender.sendMessage(mm.deserialize(ConfigManager.messages.commandUsage))
                    return@executes
                }
                val guild = main.jda.getGuildById(ConfigManager.settings.guildId)
                if (guild == null) {
                    player.sendMessage(mm.deserialize(ConfigManager.messages.error))
                    return@executes
                }
                // The `true` flag ignores case, so "Alex" matches a cached member named "alex".
                // Only members held in JDA's cache are searched.
                val members = guild.getMembersByName(strArg.toString(), true)

                // When several members share the name, the first one in the returned list is used.
                val member = members.firstOrNull()
                if (member == null) {
                    player.sendMessage(mm.deserialize(ConfigManager.messages.commandUsage))
                    return@executes
                }

                // Links are keyed by the player's UUID string, so a player who already has an
                // entry gets the verified message and no DM.
                if (ConfigManager.players.playerList.containsKey(player.uniqueId.toString())) {
                    player.sendMessage(mm.deserialize(ConfigManager.messages.verified))
                    return@executes
                }

                // The reply listener is set up only once the DM channel has opened. It fires once,
                // for the first message that passes both filters: same channel and same Discord
                // user, within two minutes.
                member.user.openPrivateChannel().queue({ privateChannel ->
                    player.sendMessage(mm.deserialize(ConfigManager.messages.botDMSend))
                    // Placeholders are replaced as literal text in the configured request before
                    // sending.
                    privateChannel.sendMessage(
                        ConfigManager.messages.verifyRequest
                            .replace("{player_name}", player.username)
                            .replace("{discord_server_name}", guild.name)
                    ).queue()

                    // Wait for the member's answer in this DM channel
                    main.jda.listenOnce(MessageReceivedEvent::class.java)
                        .filter { event -> event.channel.idLong == privateChannel.idLong }
                        .filter { event -> event.author.idLong == member.user.idLong }
                        .timeout(Duration.ofMinutes(2)) {
                            // When two minutes pass without a matching reply, both sides are told
                            // the request expired and no link is made.
                            privateChannel.sendMessage(ConfigManager.messages.tooLongDiscord).queue()
                            player.sendMessage(mm.deserialize(ConfigManager.messages.tooLongMC))
                        }
                        .subscribe { event ->
                            handleReply(guild, member, player, privateChannel, event)
                        }
                }, { _ ->
                })
            }))
            .register()

    /**
     * Lowercases the raw message and compares it exactly. "YES" counts as yes, but "yes!" or "
     * yes" match neither branch, and since the listener fired once, such a reply ends the request
     * silently.
     */
    private fun handleReply(guild: Guild, member: Member, player: Player, privateChannel: PrivateChannel, event: MessageReceivedEvent) {
        val messageContent = event.message.contentRaw.lowercase()
        if (messageContent == "yes") {

            // Maps permission node to Discord role ID. For example, {"group.vip": "111"} adds role
            // 111 only if the player has `group.vip`, and IDs not found in the guild are skipped.
            val roles = ConfigManager.settings.roles
            val rolesToAdd: MutableList<Role> = ArrayList()

            for ((key, value) in roles) {
                if (player.hasPermission(key)) {
                    val discordRole = guild.getRoleById(value)
                    if (discordRole != null) {
                        rolesToAdd.add(discordRole)
                    }
                }
            }

            if (rolesToAdd.isNotEmpty()) {
                // An empty removal list means existing roles are kept and only the collected ones
                // are added.
                guild.modifyMemberRoles(member, rolesToAdd, emptyList()).queue({ _ -> }, { error -> })
            }

            // The entry stores the Discord user ID with the UUID, which is what `UnsyncCommand`
            // later reads to find the member.
            ConfigManager.players.playerList[player.uniqueId.toString()] = PlayerData(member.user.id, player.uniqueId.toString())
            ConfigManager.save()

            player.sendMessage(mm.deserialize(ConfigManager.messages.verifiedMinecraft.replace("{discord_tag}", member.user.name)))

            // The `{player}` placeholder becomes the username, and the command runs as the proxy
            // console.
            val rewardCommand = ConfigManager.settings.rewardCommand.replace("{player}", player.username)
            println(main.toString())
            println(main.server.toString())

            val future = main.server.commandManager.executeAsync(main.server.consoleCommandSource, rewardCommand)
            future.whenComplete { result, ex ->
                println(result?.toString())
                println(ex?.message)
                // The success line is logged only when the future completed without an exception.
                if (ex == null) {
                    main.logger.info("Successfully synced reward command")
                }
            }

            privateChannel.sendMessage(ConfigManager.messages.verifiedDiscord.replace("{player_name}", player.username)).queue()

        } else if (messageContent == "no") {

            // Because of the channel filter, `event.channel` is the same DM channel the request
            // was sent in.
            event.channel.sendMessage(ConfigManager.messages.deniedDiscord).queue()

            player.sendMessage(mm.deserialize(ConfigManager.messages.deniedMinecraft.replace("{discord_tag}", member.user.name)))

        }
    }
}
