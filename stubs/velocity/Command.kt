// Stand-in for Velocity's command API: sources that hold permissions and receive messages, and the
// manager that runs a typed command line.
package com.velocitypowered.api.command

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import stubs.say
import java.util.concurrent.CompletableFuture

/** The console holds every permission. */
open class CommandSource(private val name: String) {
    open fun hasPermission(permission: String) = true

    fun sendMessage(message: Component) = say("[$name] " + PlainTextComponentSerializer.plainText().serialize(message).replace('\n', ' '))
}

class CommandManager {
    /** Each command takes the words after its name and answers false when they reach no executor. */
    val commands = mutableMapOf<String, (CommandSource, List<String>) -> Boolean>()

    fun executeAsync(source: CommandSource, line: String): CompletableFuture<Boolean> = CompletableFuture.supplyAsync {
        val words = line.trim().split(Regex(" +"))
        (commands[words[0]]?.invoke(source, words.drop(1)) ?: false).also {
            if (!it) source.sendMessage(Component.text("Unknown or incomplete command: /$line"))
        }
    }.whenComplete { _, error -> error?.printStackTrace() }
}
