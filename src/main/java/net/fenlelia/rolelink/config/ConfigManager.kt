package net.fenlelia.rolelink.config

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Loads config.json, messages.json and players.json from plugins/rolelink, where Velocity keeps a
 * plugin's data. A missing file or key gives the data class's defaults, and the files are written
 * at once so that a first start leaves them for the admin to fill in.
 */
object ConfigManager {
    private val folder = File("plugins", "rolelink")
    private val json = Json { prettyPrint = true; encodeDefaults = true }

    var settings: ConfigData = load("config.json")
    var messages: Messages = load("messages.json")
    var players: PlayerList = load("players.json")

    init {
        save()
    }

    private inline fun <reified T> load(name: String): T =
        json.decodeFromString(File(folder, name).takeIf { it.exists() }?.readText() ?: "{}")

    fun save() {
        folder.mkdirs()
        File(folder, "config.json").writeText(json.encodeToString(settings))
        File(folder, "messages.json").writeText(json.encodeToString(messages))
        File(folder, "players.json").writeText(json.encodeToString(players))
    }
}
