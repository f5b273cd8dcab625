/*
 * Links a Velocity proxy to a Discord bot for role sync, connecting the bot while the plugin is
 * being constructed and setting up commands and listeners once the proxy initializes. The
 * constructor blocks until the bot is ready and then publishes the instance through
 * `Main.instance`. The command classes read that instance when they are built, so they only work
 * after this constructor has finished. `jda`, `server`, `logger` and `luckpermsAPI` are the shared
 * state the other classes reach through that instance.
 */
package net.fenlelia.rolelink

import com.google.inject.Inject
import com.jagrosh.jdautilities.commons.waiter.EventWaiter
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.Dependency
import com.velocitypowered.api.plugin.Plugin
import com.velocitypowered.api.proxy.ProxyServer
import dev.jorel.commandapi.CommandAPI
import dev.jorel.commandapi.CommandAPIVelocityConfig
import net.fenlelia.rolelink.commands.SyncCommand
import net.fenlelia.rolelink.commands.UnsyncCommand
import net.fenlelia.rolelink.config.ConfigManager
import net.fenlelia.rolelink.events.JoinEvent
import net.fenlelia.rolelink.events.ReadyListener
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.requests.GatewayIntent
import net.dv8tion.jda.api.utils.MemberCachePolicy
import net.dv8tion.jda.api.utils.cache.CacheFlag
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import org.slf4j.Logger

@Plugin(
    id = "rolelink",
    name = "RoleLink",
    version = "1.0.0",
    description = "Our Discord Link Integration to manage the Rank-Sync",
    authors = ["rolelink-author"],
    dependencies = [
        Dependency(id = "luckperms", optional = false)
    ]

)
class Main @Inject constructor(
    val server: ProxyServer,
    val logger: Logger
) {
    var jda: JDA
    var waiter: EventWaiter

    var luckpermsAPI: LuckPerms? = null

    init{
        // All gateway intents and `MemberCachePolicy.ALL` keep every guild member cached, and the
        // commands' name and ID lookups search that cache.
        jda = JDABuilder.createDefault(ConfigManager.settings.botToken)
            .addEventListeners(ReadyListener(this))
            .enableIntents(GatewayIntent.getIntents(GatewayIntent.ALL_INTENTS))
            .setMemberCachePolicy(MemberCachePolicy.ALL)
            .enableCache(CacheFlag.MEMBER_OVERRIDES)
            .build()
        waiter = EventWaiter()
        // `instance` is set before the blocking wait, while `ReadyListener` gets `this` passed
        // directly.
        instance = this
        // Blocks the thread constructing the plugin until the bot has logged in and loaded its
        // guilds, so plugin construction cannot finish before that.
        jda.awaitReady()
        // The waiter is attached only after the bot is ready.
        jda.addEventListener(waiter)
    }

    companion object {
        lateinit var instance: Main
    }

    @Subscribe
    fun onProxyInitialization(event: ProxyInitializeEvent?) {
        logger.info("Loading RoleLink")
        CommandAPI.onLoad(CommandAPIVelocityConfig(server, this))
        CommandAPI.onEnable()

        // The three values are read and discarded, so only what their getters do on first access
        // matters; `save()` runs after all three.
        ConfigManager.settings
        ConfigManager.messages
        ConfigManager.players
        ConfigManager.save()


        if (server.pluginManager.getPlugin("luckperms").get() == null) {
            logger.info("Luckperms plugin is not loaded!")
            logger.info("Disable RoleLink")
            // Execution continues past this branch, so the commands and the join listener below
            // are registered in either case.
            server.eventManager.unregisterListeners(this)
        }else{
            luckpermsAPI = LuckPermsProvider.get()
            logger.info("Hooking into LuckPerms!")
        }

        // Each constructor registers its command as a side effect of initializing its `command`
        // property.
        SyncCommand()
        UnsyncCommand()

        server.eventManager.register(this, JoinEvent())

    }

}
