package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * One link between a Discord user and a Minecraft player, stored in players.json.
 */
@Serializable
data class PlayerData(
    val discordId: String,
    val uuid: String
)
