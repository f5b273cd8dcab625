// Stand-in for Velocity's plugin API: the plugin annotations and the manager of loaded plugins.
package com.velocitypowered.api.plugin

import java.util.Optional

annotation class Plugin(
    val id: String,
    val name: String = "",
    val version: String = "",
    val description: String = "",
    val authors: Array<String> = [],
    val dependencies: Array<Dependency> = []
)

annotation class Dependency(val id: String, val optional: Boolean = false)

open class PluginContainer

class PluginManager {
    val plugins = mutableMapOf<String, PluginContainer>()

    fun getPlugin(id: String): Optional<PluginContainer> = Optional.ofNullable(plugins[id])
}
