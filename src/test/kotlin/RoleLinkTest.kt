package net.fenlelia.rolelink

import kotlinx.serialization.json.Json
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.fenlelia.rolelink.config.BotData
import net.fenlelia.rolelink.config.ConfigData
import net.fenlelia.rolelink.config.ConfigManager
import net.fenlelia.rolelink.config.PlayerList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.console
import stubs.player
import stubs.printed
import stubs.start
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Runs in target/run, started once as the start command does, with Carol, Dave and Gina (no longer a member) linked before the start. */
class RoleLinkTest {
    companion object {
        /**
         * This is a relative path, resolved against the working directory, so it is the same
         * folder that ConfigManager reads as plugins/rolelink.
         */
        private val folder = File("plugins/rolelink")

        private fun link(name: String, discordId: String) = player(name).uniqueId.toString().let { """"$it":{"discordId":"$discordId","uuid":"$it"}""" }

        @JvmStatic
        @BeforeAll
        fun startProxy() {
            folder.mkdirs()
            // Without messages.json every message comes from the Messages defaults, and the first
            // test expects those defaults to have been written back.
            File(folder, "messages.json").delete()
            // rewardCommand and removeRewardCommand are left out here, so the first test can check
            // that the defaults fill them in.
            File(folder, "config.json").writeText("""{"botToken":"token","roles":{"rank.vip":"1200000000000000001","rank.staff":"1200000000000000002"}}""")
            File(folder, "players.json").writeText("""{"playerList":{${link("Carol", "1300000000000000003")},${link("Dave", "1300000000000000004")},${link("Gina", "1300000000000000099")}}}""")
            start()
        }
    }

    private fun await(text: String) {
        // Polls every 20 ms for any printed line that contains the text and fails once 10 seconds
        // pass. Because matching is by substring, a prefix such as a DM's first words is enough.
        val end = System.currentTimeMillis() + 10000
        while (printed.none { text in it }) {
            assertTrue(System.currentTimeMillis() < end, "never printed: $text")
            Thread.sleep(20)
        }
    }

    /**
     * The wait is what orders the steps, since executeAsync runs the command off this thread.
     */
    private fun run(line: String, answer: String) {
        console(line)
        await(answer)
    }

    /**
     * Reads the file on disk rather than ConfigManager.players, so it turns true only after the
     * plugin has saved.
     */
    private fun linked(name: String) = player(name).uniqueId.toString() in
        Json.decodeFromString<PlayerList>(File(folder, "players.json").readText()).playerList

    @Test
    fun `start loads the plugin, fills in missing config keys and answers commands`() {
        assertNotNull(Main.instance.luckpermsAPI)
        assertEquals(ConfigData().rewardCommand, ConfigManager.settings.rewardCommand)
        assertTrue("removeRewardCommand" in File(folder, "config.json").readText())
        assertTrue("verifyRequest" in File(folder, "messages.json").readText())
        run("/dclink alice", "[console]  This command is only for Players.")
    }

    @Test
    fun `presence follows botSettings`() {
        // Waits for the presence set at startup before marking before, so that line is not counted
        // below.
        await("[discord] presence: PLAYING on server.example")
        val before = printed.size
        val err = System.err
        val log = ByteArrayOutputStream()
        // Swaps botSettings, then hands a new ReadyEvent straight to JDA's event manager without
        // going through the gateway.
        fun ready(bot: BotData) {
            ConfigManager.settings = ConfigManager.settings.copy(botSettings = bot)
            Main.instance.jda.eventManager.handle(ReadyEvent(Main.instance.jda))
        }
        // stderr is captured only around the unknown type DANCING, whose failure is expected to
        // print "Status Error".
        System.setErr(PrintStream(log, true))
        try {
            ready(BotData(type = "DANCING"))
        } finally {
            System.setErr(err)
        }
        assertTrue("Status Error" in log.toString())
        ready(BotData(enable = false, status = "hidden", type = "WATCHING"))
        ready(BotData(status = "the lobby", type = "WATCHING"))
        await("[discord] presence: WATCHING the lobby")
        // Exactly one presence line after before shows that neither DANCING nor the disabled
        // settings sent a presence.
        assertEquals(listOf("[discord] presence: WATCHING the lobby"), printed.drop(before).filter { "presence" in it })
    }

    @Test
    fun `dclink answered yes gives the matching roles, saves the link and runs the reward`() {
        run("/lpv user Steve permission set rolelink.use", "set rolelink.use for Steve")
        run("/lpv user Steve permission set rank.vip", "set rank.vip for Steve")
        // A name that matches no guild member is expected to get the usage line back.
        run("Steve /dclink nobody", "[Steve] /dclink <username>")
        // Upper-case ALICE still leads to alice's DM on the next line.
        run("Steve /dclink ALICE", "[Steve]  The Bot has sended a message to you Discord Account!")
        await("[discord] DM to alice: # <a:clock:1256597925342220340> Account Link Request  > **Hey! A user with the minecraft name `Steve` has made a request to verify their account and receive a special rank in the RoleLink Lounge server.**")
        run("@alice Yes", "[Steve] ċ &aYour account has been verified with the discord user: alice")
        await("[discord] DM to alice: # <:accept:1256601169070133318> Account Linked  > **Your account has been verified with the minecraft user: ``Steve``**")
        await("[console] set cosmetics.discord_bag for Steve")
        // VIP only, because Steve holds rank.vip but not rank.staff.
        await("[discord] roles of alice: VIP")
        assertTrue(linked("Steve"))
    }

    @Test
    fun `dclink answered no saves nothing`() {
        run("/lpv user Bob permission set rolelink.use", "set rolelink.use for Bob")
        run("Bob /dclink bob", "[discord] DM to bob: # <a:clock")
        run("@bob no", "[Bob] ‰ Failed to verify you with: bob. User denied the request.")
        await("[discord] DM to bob: # <:closed:1258474164717617152> Connections Failed")
        assertFalse(linked("Bob"))
        assertTrue(printed.none { "roles of bob" in it })
    }

    @Test
    fun `dcunlink removes the roles, the link and the reward`() {
        run("/lpv user Dave permission set rolelink.unsync", "set rolelink.unsync for Dave")
        run("Dave /dcunlink", "[Dave] ċ Your account has been unsynced successfully!")
        await("[console] unset cosmetics.discord_bag for Dave")
        // The await matches any roles line for dave; the exact check after it proves the list is
        // empty.
        await("[discord] roles of dave: ")
        assertTrue("[discord] roles of dave: " in printed)
        assertFalse(linked("Dave"))
        // Gina's Discord id belongs to no guild member, yet unsyncing is still expected to succeed
        // and remove her link.
        run("/lpv user Gina permission set rolelink.unsync", "set rolelink.unsync for Gina")
        run("Gina /dcunlink", "[Gina] ċ Your account has been unsynced successfully!")
        assertFalse(linked("Gina"))
    }

    @Test
    fun `joining syncs a linked player's roles with the permissions held now`() {
        run("/lpv user Carol permission set rank.staff", "set rank.staff for Carol")
        run("Carol join", "[Carol] ⁌ Updated your roles in discord successfully!")
        await("[discord] roles of carol: ")
        assertTrue("[discord] roles of carol: Staff, Artist" in printed)
        console("Erin join")
        assertTrue(printed.none { it.startsWith("[Erin]") })
    }

    @Test
    fun `commands refuse players without permission or with the wrong link state`() {
        run("Frank /dclink alice", "[Frank] You don't have permission to run this command!")
        // Without rolelink.unsync, Frank gets the error message rather than the permission refusal
        // given for /dclink.
        run("Frank /dcunlink", "[Frank] ‰ An error occurred.")
        run("/lpv user Frank permission set rolelink.unsync", "set rolelink.unsync for Frank")
        run("Frank /dcunlink", "[Frank] ‰ You are not synced to be unsynced!")
        run("/lpv user Carol permission set rolelink.use", "set rolelink.use for Carol")
        // Carol is already linked, so no new request may reach her DMs.
        run("Carol /dclink carol", "[Carol] You are nicely connected to a Discord account.")
        assertTrue(printed.none { "DM to carol" in it })
    }
}
