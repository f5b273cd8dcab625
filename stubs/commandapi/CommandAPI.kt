// Stand-in for CommandAPI's Velocity module: command trees registered into the proxy's command manager.
package dev.jorel.commandapi

import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.proxy.ProxyServer
import dev.jorel.commandapi.arguments.Argument

class CommandAPIVelocityConfig(val server: ProxyServer, plugin: Any)

object CommandAPI {
    lateinit var server: ProxyServer

    fun onLoad(config: CommandAPIVelocityConfig) {
        server = config.server
    }

    fun onEnable() {}
}

class CommandArguments(private val values: List<String>) {
    fun get(index: Int): Any? = values.getOrNull(index)
}

@Suppress("UNCHECKED_CAST")
abstract class Executable<T : Executable<T>> {
    var executor: ((CommandSource, CommandArguments) -> Unit)? = null
    val arguments = mutableListOf<Argument>()

    fun executes(executor: (CommandSource, CommandArguments) -> Unit) = apply { this.executor = executor } as T

    fun then(argument: Argument) = apply { arguments += argument } as T
}

/** Each word fills the next argument; the node the words end on runs, or else an optional argument after it. */
class CommandTree(private val name: String) : Executable<CommandTree>() {
    fun register() {
        CommandAPI.server.commandManager.commands[name] = { source, words ->
            var node: Executable<*>? = this
            words.forEach { node = node?.arguments?.firstOrNull() }
            val executor = node?.executor ?: node?.arguments?.firstOrNull { it.optional }?.executor
            executor?.let { it(source, CommandArguments(words)); true } ?: false
        }
    }
}
