/*
 * Serializable map from player UUID strings to PlayerData, defaulting to an empty
 * insertion-ordered map.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

@Serializable
data class PlayerList(
    val playerList: MutableMap<String, PlayerData> = LinkedHashMap()
)
