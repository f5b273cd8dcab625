/*
 * Holds the user-facing texts of the account link feature, for both Minecraft players and Discord
 * users, as one serializable value. The in-game strings use angle-bracket color tags, while the
 * Discord ones use Discord markdown such as "#" headings, ">" quotes and "-#" subtext. Tokens in
 * braces, like {player_name}, {discord_server_name} and {discord_tag}, are kept as written, since
 * nothing in this class replaces them.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so Messages() builds the full set with no arguments.
 * kotlinx.serialization also treats every key as optional and keeps the default for any key a
 * decoded config leaves out. The multi-line values start with a line break right after the opening
 * quotes, and trimIndent drops that first blank line, so verifiedDiscord, for example, begins with
 * "# ".
 */
@Serializable
data class Messages(
    // verifying the user
    val verifyRequest: String = """
# <a:clock:1256597925342220340> Account Link Request 
> **Hey! A user with the minecraft name `{player_name}` has made a request to verify their account and receive a special rank in the {discord_server_name} server.**
-# Did you make this request? Reply with `Yes` or `No`. You have 2 minutes to reply.""".trimIndent(),
    val error: String = "‰ <color:#ff96aa>An error occurred. Please report to the Administrators about the issue.</color>",
    // only for player
    val playerOnly: String = "<gray> This command is only for Players. It can't be run in console. </gray>",

    val noPermission: String = "<red>You don't have permission to run this command!</red>",
    // command usage
    val commandUsage: String = "<gray>/dclink <username></gray>",
    // InvalidDiscordGuild
    val invalidGuild: String = "<gray>Your supplied server id is invalid. Please update it as soon as possible.</gray>",

    val verified: String = "<color:#ff7e75>You are nicely connected to a Discord account.</color>",
    val botDMSend: String = "\n<color:#fffead>The Bot has sended a message to you Discord Account!</color>\n",
    val verifiedMinecraft: String = "<color:#9cff96>ċ &aYour account has been verified with the discord user: <color:#ffe8f5>{discord_tag}</color></color>",
    val verifiedDiscord: String = """
# <:accept:1256601169070133318> Account Linked 
> **Your account has been verified with the minecraft user: ``{player_name}``**""".trimIndent(),
    val deniedDiscord: String = """
# <:closed:1258474164717617152> Connections Failed 
> **Oh ok! Seems that you don't want to verify yourself or that someone has made a request to your account. Cancelling request!**""".trimIndent(),
    val deniedMinecraft: String = "‰ <color:#ff94a8>Failed to verify you with: <color:#ffe5b8>{discord_tag}</color>. User denied the request.</color>",
    val tooLongDiscord: String = "> <:closed:1258474164717617152> **Uh oh! You took longer than 2 minutes to reply. To verify yourself you have to run the command in the server again.**",
    val tooLongMC: String = "‰ <color:#ff9eae>Uh oh! You took longer than 2 minutes to verify. To verify yourself you have to run the command again.</color>",
    val noLink: String = "‰ <color:#ff9eae>You are not synced to be unsynced!</color>",
    val unlinkSuccess: String = "ċ <color:#bdffe7>Your account has been unsynced successfully!</color>",
    val updateRoles: String = "<white>⁌</white> <color:#aa907c>Updated your roles in discord successfully!</color>"
)
