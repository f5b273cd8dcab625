// Stand-in for the Velocity proxy's start: it loads RoleLink as Velocity would, beside the Discord
// and LuckPerms stand-ins, then reads console lines:
//   /<command>            the console runs it
//   <player> /<command>   that player runs it
//   <player> join         that player connects to a server
//   @<member> <text>      that Discord member writes the text in their DM with the bot
package stubs

import com.velocitypowered.api.event.player.ServerPostConnectEvent
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.ProxyServer
import net.fenlelia.rolelink.Main
import org.slf4j.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

/** Every line the stand-ins print, kept for the tests. */
val printed = CopyOnWriteArrayList<String>()

fun say(line: String) {
    println(line)
    printed += line
}

val server = ProxyServer()
private val players = mutableMapOf<String, Player>()
private lateinit var luckPerms: LuckPermsPlugin

fun start() {
    Discord.start()
    luckPerms = LuckPermsPlugin(server)
    val plugin = Main(server, LoggerFactory.getLogger("RoleLink"))
    server.eventManager.register(plugin, plugin)
    server.eventManager.fire(ProxyInitializeEvent())
}

fun player(name: String) = players.getOrPut(name.lowercase()) { Player(name) { luckPerms.has(name, it) } }

fun console(line: String) {
    val (first, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    when {
        first.startsWith("@") -> Discord.reply(first.drop(1), rest)
        first.startsWith("/") -> server.commandManager.executeAsync(server.consoleCommandSource, line.drop(1))
        rest == "join" -> server.eventManager.fire(ServerPostConnectEvent(player(first)))
        rest.startsWith("/") -> server.commandManager.executeAsync(player(first), rest.drop(1))
        else -> say("Unknown line: $line")
    }
}

fun main() {
    start()
    generateSequence(::readLine).forEach {
        try {
            console(it)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
