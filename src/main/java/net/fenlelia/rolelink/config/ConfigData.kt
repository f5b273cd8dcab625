/*
 * Holds serializable settings; since every field has a default, kotlinx.serialization can decode
 * input that omits any of them.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * Both command templates contain a {player} token, and roles defaults to an empty map.
 */
@Serializable
data class ConfigData(
    val botToken: String = "",
    val botSettings: BotData = BotData(),
    val guildId: String = "1084507325450162247",
    val roles: Map<String, String> = mutableMapOf(),
    val rewardCommand: String = "lpv user {player} permission set cosmetics.discord_bag",
    val removeRewardCommand:String = "lpv user {player} permission unset cosmetics.discord_bag"
) {
}
