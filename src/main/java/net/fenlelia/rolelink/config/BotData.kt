/*
 * Holds serializable bot settings; any field missing from input takes its default.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

@Serializable
data class BotData(
    val enable: Boolean = true,
    val status: String = "on server.example",
    val type: String = "PLAYING"
)
