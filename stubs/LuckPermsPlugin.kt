// Stand-in for the LuckPerms plugin: it loads as "luckperms", answers LuckPermsProvider.get(), holds
// each player's permission nodes and runs the console command "lpv user <name> permission set|unset <node>".
package stubs

import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.proxy.ProxyServer
import net.kyori.adventure.text.Component
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import java.lang.reflect.Proxy

class LuckPermsPlugin(server: ProxyServer) : PluginContainer() {
    private val nodes = mutableMapOf<String, MutableSet<String>>()

    fun has(player: String, node: String) = node in nodes[player.lowercase()].orEmpty()

    init {
        server.pluginManager.plugins["luckperms"] = this
        // The plugin uses the API object only to know LuckPerms is there, so none of its methods answer.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LuckPerms::class.java)) { _, method, _ ->
            throw UnsupportedOperationException(method.name)
        }
        LuckPermsProvider::class.java.getDeclaredMethod("register", LuckPerms::class.java)
            .apply { isAccessible = true }.invoke(null, api)
        server.commandManager.commands["lpv"] = command@{ source, words ->
            if (words.size != 5 || words[0] != "user" || words[2] != "permission") return@command false
            val held = nodes.getOrPut(words[1].lowercase()) { mutableSetOf() }
            when (words[3]) {
                "set" -> held += words[4]
                "unset" -> held -= words[4]
                else -> return@command false
            }
            source.sendMessage(Component.text("${words[3]} ${words[4]} for ${words[1]}"))
            true
        }
    }
}
