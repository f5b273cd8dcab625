// Stand-in for Velocity's proxy: the server object handed to plugins, and connected players.
package com.velocitypowered.api.proxy

import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.plugin.PluginManager
import java.util.UUID

/** Permissions come from the permission plugin, as Velocity asks LuckPerms. */
class Player(val username: String, private val permissions: (String) -> Boolean) : CommandSource(username) {
    val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray())

    override fun hasPermission(permission: String) = permissions(permission)
}

class ProxyServer {
    val pluginManager = PluginManager()
    val eventManager = EventManager()
    val commandManager = CommandManager()
    val consoleCommandSource = CommandSource("console")
}
