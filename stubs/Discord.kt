// Stand-in for Discord: REST on 127.0.0.1:443 and the gateway on 127.0.0.2:443, both over TLS, with
// one guild read from guild.json. The JVM finds it through -Djdk.net.hosts.file=stubs/hosts and trusts
// the certificate in the javax.net.ssl.trustStore key store, which keytool makes when it is missing.
// It prints presence updates, the messages the bot sends and role edits.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.*
import net.dv8tion.jda.api.entities.Activity
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Discord {
    private val guild = Json.parseToJsonElement(javaClass.getResource("/guild.json")!!.readText()).jsonObject
    private val guildId = guild["id"]!!.jsonPrimitive.content
    private val members = guild["members"]!!.jsonArray.associate { idOf(it.jsonObject["user"]) to it.jsonObject }.toMutableMap()
    private val bot = members[guild["owner_id"]!!.jsonPrimitive.content]!!["user"]!!
    private val dmChannels = mutableMapOf<String, String>()
    private val nextId = AtomicLong(1500000000000000000)
    private val sequence = AtomicLong()

    private val gateway: WebSocketServer = object : WebSocketServer(InetSocketAddress("127.0.0.2", 443)) {
        // Every connection gets Hello with a fixed interval, and any Identify (op 2) is answered
        // with READY and GUILD_CREATE whatever token it carries. Discord instead closes the
        // connection when the token is invalid.
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.send("""{"op":10,"d":{"heartbeat_interval":41250}}""")

        override fun onMessage(conn: WebSocket, message: String) {
            val payload = Json.parseToJsonElement(message).jsonObject
            when (payload["op"]!!.jsonPrimitive.int) {
                1 -> conn.send("""{"op":11}""")
                2 -> {
                    dispatch("READY", buildJsonObject {
                        put("session_id", "session")
                        put("user", bot)
                        put("guilds", JsonArray(listOf(buildJsonObject { put("id", guildId) })))
                        put("private_channels", JsonArray(emptyList()))
                    })
                    dispatch("GUILD_CREATE", JsonObject(guild + ("members" to JsonArray(members.values.toList()))))
                }
                3 -> payload["d"]!!.jsonObject["activities"]?.jsonArray?.firstOrNull()?.jsonObject?.let {
                    say("[discord] presence: ${Activity.ActivityType.fromKey(it["type"]!!.jsonPrimitive.int)} ${it["name"]!!.jsonPrimitive.content}")
                }
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
        override fun onStart() {}
    }

    private fun idOf(user: JsonElement?) = user!!.jsonObject["id"]!!.jsonPrimitive.content

    private fun nameOf(userId: String?) = members[userId]!!["user"]!!.jsonObject["username"]!!.jsonPrimitive.content

    private fun dispatch(type: String, data: JsonObject) = gateway.broadcast(buildJsonObject {
        put("op", 0)
        put("t", type)
        put("s", sequence.incrementAndGet())
        put("d", data)
    }.toString())

    private fun dmChannelOf(userId: String) = dmChannels.entries.firstOrNull { it.value == userId }?.key
        ?: nextId.incrementAndGet().toString().also { dmChannels[it] = userId }

    private fun message(channelId: String, author: JsonElement, content: String) = buildJsonObject {
        put("id", nextId.incrementAndGet().toString())
        put("type", 0)
        put("channel_id", channelId)
        put("author", author)
        put("content", content)
        put("mentions", JsonArray(emptyList()))
        put("mention_roles", JsonArray(emptyList()))
    }

    /** A member writes in their DM with the bot. */
    fun reply(username: String, text: String) {
        val userId = members.keys.first { nameOf(it).equals(username, true) }
        dispatch("MESSAGE_CREATE", message(dmChannelOf(userId), members[userId]!!["user"]!!, text))
    }

    private fun setRoles(userId: String, roles: JsonElement) {
        val member = JsonObject(members[userId]!! + ("roles" to roles))
        members[userId] = member
        val names = guild["roles"]!!.jsonArray.filter { it.jsonObject["id"] in roles.jsonArray }.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        say("[discord] roles of ${nameOf(userId)}: ${names.joinToString()}")
        dispatch("GUILD_MEMBER_UPDATE", JsonObject(member + ("guild_id" to JsonPrimitive(guildId))))
    }

    private fun keys(): SSLContext {
        val file = File(System.getProperty("javax.net.ssl.trustStore"))
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
        if (!file.exists()) {
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg", "-storetype", "JKS",
                "-keystore", file.path, "-storepass", password, "-keypass", password).inheritIO().start().waitFor()
        }
        val store = KeyStore.getInstance("JKS").apply { file.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    fun start() {
        val ssl = keys()
        gateway.setWebSocketFactory(DefaultSSLWebSocketServerFactory(ssl))
        gateway.isReuseAddr = true
        gateway.start()
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/api/v10/") { exchange ->
                val route = exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/v10/")
                val path = route.split('/', ' ')
                val body = exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
                val answer = when {
                    route == "GET users/@me" -> bot
                    route == "POST users/@me/channels" -> buildJsonObject {
                        put("id", dmChannelOf(body["recipient_id"]!!.jsonPrimitive.content))
                        put("type", 1)
                    }
                    path[0] == "POST" && path[1] == "channels" && path[3] == "messages" -> {
                        val content = body["content"]!!.jsonPrimitive.content
                        say("[discord] DM to ${nameOf(dmChannels[path[2]])}: ${content.replace('\n', ' ')}")
                        message(path[2], bot, content)
                    }
                    // Role edits answer 204 with no body, whereas Discord's Modify Guild Member
                    // returns 200 with the member object. The bot learns of the change only
                    // through the GUILD_MEMBER_UPDATE that setRoles broadcasts.
                    path[0] == "PATCH" && path[1] == "guilds" && path[3] == "members" -> setRoles(path[4], body["roles"]!!).let { null }
                    else -> say("[discord] unknown route: $route").let { null }
                }
                val bytes = answer?.toString()?.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (bytes != null) 200 else 204, bytes?.size?.toLong() ?: -1)
                exchange.responseBody.use { if (bytes != null) it.write(bytes) }
            }
            start()
        }
    }
}
