// Stand-in for CommandAPI's arguments: one word each.
package dev.jorel.commandapi.arguments

import dev.jorel.commandapi.Executable

abstract class Argument(val name: String) : Executable<Argument>() {
    var optional = false

    fun setOptional(optional: Boolean) = apply { this.optional = optional }
}

class StringArgument(name: String) : Argument(name)
