/*
 * Stand-in for the app's backend server: the HTTP endpoints the app calls (POST with JSON bodies, the
 * storage/image upload, the two documents, the images it hands out) and the chat WebSocket at
 * /message/{accountId}/{phone}/{token}. State lives in memory, seeded from seed.json.
 * Sign-in is a stand-in too: SMS codes are printed to standard output ("SMS code for <phone>: <code>"), not sent.
 * Run: main(httpPort, wsPort), defaults 8081 and 9080; tests use StubServer(httpPort, wsPort).start()/stop().
 */
package com.lannono.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

internal class Account(val id: Int = 0, val phone: String = "", var name: String = "", var avatar: String = "",
              var saying: String = "", val regtime: Int = 0, var authtime: Int = 0)
internal class Like(val accountId: Int = 0, val time: Int = 0)
internal class Remark(val accountId: Int = 0, val to: Int = 0, val text: String = "", val image: String = "", val time: Int = 0)
internal class Moment(val momentId: Int = 0, val accountId: Int = 0, val text: String = "", val images: List<String> = listOf(),
             val time: Int = 0, val likes: MutableList<Like> = mutableListOf(), val remarks: MutableList<Remark> = mutableListOf())
internal class Activity(val activityId: Int = 0, val accountId: Int = 0, val title: String = "", val place: String = "",
               val date: String = "", val text: String = "", val cover: String = "", val time: Int = 0,
               val remarks: MutableList<Remark> = mutableListOf())
internal class Application(val activityId: Int, val accountId: Int, val idname: String, val idcard: String, val idphone: String,
                  val time: Int, var status: Int = 0)
internal class Greet(val greetId: Int, val from: Int, val to: Int, val text: String, val time: Int, var isReply: Int = 0, var status: Int = 0)
internal class Seed(val avatars: List<String> = listOf(), val accounts: List<Account> = listOf(), val moments: List<Moment> = listOf(),
           val activities: List<Activity> = listOf())

class StubServer(private var requestedHttpPort: Int = 8081, private var requestedWsPort: Int = 9080) {
    private val gson = Gson()
    private val lock = Any()
    private val random = SecureRandom()
    private val seed = gson.fromJson(StubServer::class.java.getResource("/seed.json")!!.readText(), Seed::class.java)
    private val avatars = seed.avatars
    private val accounts = LinkedHashMap(seed.accounts.associateBy { it.id })
    private val moments = seed.moments.toMutableList()
    private val activities = seed.activities.toMutableList()
    private val applications = mutableListOf<Application>()
    private val greets = mutableListOf<Greet>()
    private val reports = mutableListOf<List<Any>>()
    private val images = mutableMapOf<String, ByteArray>()
    private val smsCodes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Int>()
    private val sockets = mutableMapOf<Int, WebSocket>()
    private val pending = mutableMapOf<Int, MutableList<String>>()
    private var nextAccountId = (accounts.keys.maxOrNull() ?: 0) + 1
    private var nextMomentId = (moments.maxOfOrNull { it.momentId } ?: 0) + 1
    private var nextGreetId = 1
    private var nextCmid = 1
    private lateinit var http: HttpServer
    private lateinit var ws: Sockets

    val httpPort: Int get() = http.address.port
    val wsPort: Int get() = ws.port

    fun start() {
        http = HttpServer.create(InetSocketAddress(requestedHttpPort), 0)
        http.createContext("/") { handle(it) }
        http.start()
        ws = Sockets(requestedWsPort)
        ws.isReuseAddr = true
        ws.start()
        ws.started.await(10, TimeUnit.SECONDS)
        ws.failure?.let { http.stop(0); throw it }
    }

    /** Drops every connection as a server going down does; a later start() serves the same state on the same ports again. */
    fun stop() {
        requestedHttpPort = httpPort
        requestedWsPort = wsPort
        ws.connections.toList().forEach { it.closeConnection(CloseFrame.GOING_AWAY, "stopped") }
        ws.stop(1000)
        http.stop(0)
    }

    /** The last code account/sms made for this phone and not yet used, as printed. */
    fun smsCode(phone: String): String? = synchronized(lock) { smsCodes[phone] }

    private fun now() = (System.currentTimeMillis() / 1000).toInt()

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0

    private fun signedIn(phone: String, token: String, accountId: Int): Account? =
        tokens[token]?.takeIf { it == accountId }?.let { accounts[it] }?.takeIf { it.phone == phone }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimStart('/')
            val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$httpPort") + "/"
            if (exchange.requestMethod == "GET") {
                serve(exchange, path)
                return
            }
            val answer = if (path == "storage/image") {
                upload(exchange)
            } else {
                val body = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                synchronized(lock) { answer(path, body as? JsonObject ?: JsonObject(), base) }
            }
            if (answer == null) {
                send(exchange, 404, "application/json; charset=utf-8", gson.toJson(FAIL).toByteArray())
            } else {
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, "application/json; charset=utf-8", gson.toJson(FAIL).toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serve(exchange: HttpExchange, path: String) {
        val placeholder = Regex("(avatar|cover)/([1-6])\\.png").matchEntire(path)
        when {
            path == "document/agreement.html" || path == "document/privacy.html" ->
                send(exchange, 200, "text/html; charset=utf-8", StubServer::class.java.getResource("/$path")!!.readBytes())
            placeholder != null -> {
                val (kind, n) = placeholder.destructured
                val size = if (kind == "avatar") 96 to 96 else 360 to 200
                send(exchange, 200, "image/png", png(size.first, size.second, COLOURS[n.toInt() - 1]))
            }
            path.startsWith("storage/image/") && synchronized(lock) { images[path.removePrefix("storage/image/")] } != null -> {
                val bytes = synchronized(lock) { images.getValue(path.removePrefix("storage/image/")) }
                val png = bytes.size > 1 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
                send(exchange, 200, if (png) "image/png" else "image/jpeg", bytes)
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, IntArray(width * height) { rgb }, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** multipart/form-data with the fields phone, token, accountId, uuid and the file part imagefile. */
    private fun upload(exchange: HttpExchange): Map<String, Any> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: ""
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val fields = mutableMapOf<String, String>()
        var file: ByteArray? = null
        if (boundary != "") {
            for (part in body.split("--$boundary")) {
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                if (name == "imagefile") file = content else fields[name] = content.toString(Charsets.UTF_8)
            }
        }
        synchronized(lock) {
            signedIn(fields["phone"] ?: "", fields["token"] ?: "", fields["accountId"]?.toIntOrNull() ?: 0) ?: return FAIL
            val uuid = fields["uuid"] ?: ""
            if (uuid == "" || file == null) return FAIL
            images[uuid] = file
        }
        return OK
    }

    private fun url(base: String, path: String) = if (path == "" || path.startsWith("http")) path else base + path

    private fun accountJson(a: Account, me: Account, base: String) = linkedMapOf(
        "id" to a.id, "name" to a.name, "avatar" to url(base, a.avatar), "saying" to a.saying,
        "phone" to if (a.id == me.id) a.phone else "", "regtime" to a.regtime, "authtime" to a.authtime,
        "grade" to 0, "status" to 0)

    private fun momentJson(m: Moment, me: Account, base: String): Map<String, Any> {
        val author = accounts.getValue(m.accountId)
        return linkedMapOf("momentId" to m.momentId, "accountId" to m.accountId, "name" to author.name,
            "avatar" to url(base, author.avatar), "saying" to author.saying, "text" to m.text,
            "images" to m.images.map { url(base, it) }, "likes" to m.likes.size, "remarks" to m.remarks.size,
            "liked" to if (m.likes.any { it.accountId == me.id }) 1 else 0, "time" to m.time, "status" to 0)
    }

    private fun myMomentJson(m: Moment, base: String) = linkedMapOf(
        "id" to m.momentId, "accountId" to m.accountId, "text" to m.text, "images" to m.images.map { url(base, it) },
        "likes" to m.likes.size, "remarks" to m.remarks.size, "time" to m.time, "status" to 0)

    private fun remarkJson(idKey: String, id: Int, r: Remark, base: String): Map<String, Any> {
        val author = accounts.getValue(r.accountId)
        return linkedMapOf(idKey to id, "accountId" to r.accountId, "name" to author.name,
            "avatar" to url(base, author.avatar), "toName" to (accounts[r.to]?.name ?: ""), "text" to r.text,
            "image" to url(base, r.image), "time" to r.time, "status" to 0)
    }

    private fun activityJson(a: Activity, me: Account, base: String): Map<String, Any> {
        val owner = accounts.getValue(a.accountId)
        val application = applications.find { it.activityId == a.activityId && it.accountId == me.id }
        return linkedMapOf("activityId" to a.activityId, "accountId" to a.accountId, "name" to owner.name,
            "avatar" to url(base, owner.avatar), "cover" to url(base, a.cover), "title" to a.title, "place" to a.place,
            "date" to a.date, "text" to a.text, "time" to if (a.time < now()) 0 else a.time,
            "joined" to when (application?.status) { null -> 0; 1 -> 1; else -> 2 }, "status" to 0)
    }

    private fun greetJson(g: Greet, base: String): Map<String, Any> {
        val from = accounts.getValue(g.from)
        val to = accounts.getValue(g.to)
        return linkedMapOf("greetId" to g.greetId, "from" to g.from, "fromName" to from.name,
            "fromAvatar" to url(base, from.avatar), "to" to g.to, "toName" to to.name, "toAvatar" to url(base, to.avatar),
            "text" to g.text, "time" to g.time, "isReply" to g.isReply, "status" to g.status)
    }

    private fun newestFirst(list: List<Moment>) = list.sortedWith(compareByDescending<Moment> { it.time }.thenByDescending { it.momentId })

    private fun answer(path: String, req: JsonObject, base: String): Map<String, Any>? {
        when (path) {
            "account/sms" -> {
                val phone = req.str("phone")
                if (phone == "") return FAIL
                val code = String.format("%06d", random.nextInt(1000000))
                smsCodes[phone] = code
                println("SMS code for $phone: $code")
                System.out.flush()
                return OK
            }
            "account/login" -> {
                val phone = req.str("phone")
                if (phone == "" || smsCodes[phone] != req.str("vcode")) return FAIL
                smsCodes.remove(phone)
                val account = accounts.values.find { it.phone == phone }
                    ?: Account(nextAccountId++, phone, "用户" + phone.takeLast(4), avatars.first(), "", now())
                        .also { accounts[it.id] = it }
                account.authtime = now()
                val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens[token] = account.id
                return linkedMapOf("status" to 0, "phone" to phone, "token" to token, "accountId" to account.id,
                    "account" to accountJson(account, account, base))
            }
        }
        val token = if (path == "account/homepage" || path == "activity/recommend") req.str("vcode") else req.str("token")
        val me = signedIn(req.str("phone"), token, req.int("accountId")) ?: return FAIL
        when (path) {
            "account/homepage" -> return linkedMapOf("status" to 0, "account" to accountJson(me, me, base),
                "moments" to newestFirst(moments.filter { it.accountId == me.id }).map { myMomentJson(it, base) })
            "account/profile" -> {
                val account = accounts[req.int("profileId")] ?: return FAIL
                return linkedMapOf("status" to 0, "account" to accountJson(account, me, base),
                    "moments" to newestFirst(moments.filter { it.accountId == account.id }).map { myMomentJson(it, base) })
            }
            "account/avatar_list" -> return linkedMapOf("status" to 0, "avatars" to avatars.map { url(base, it) })
            "account/setting" -> {
                me.name = req.str("name")
                me.saying = req.str("saying")
                me.avatar = req.str("avatar").removePrefix(base)
                return OK
            }
            "account/report" -> {
                reports.add(listOf("account", me.id, req.int("reportId"), req.str("reportReason")))
                return OK
            }
            "moment/recommend" -> return linkedMapOf("status" to 0,
                "moments" to newestFirst(moments).map { momentJson(it, me, base) })
            "moment/detail" -> {
                val moment = moments.find { it.momentId == req.int("momentId") } ?: return FAIL
                return linkedMapOf("status" to 0, "moment" to momentJson(moment, me, base),
                    "remarks" to moment.remarks.map { remarkJson("momentId", moment.momentId, it, base) })
            }
            "moment/like" -> {
                val moment = moments.find { it.momentId == req.int("momentId") } ?: return FAIL
                if (moment.likes.any { it.accountId == me.id }) return mapOf("status" to 1)
                moment.likes.add(Like(me.id, now()))
                if (moment.accountId != me.id) notify(moment.accountId, "interaction")
                return OK
            }
            "moment/remark" -> {
                val moment = moments.find { it.momentId == req.int("momentId") } ?: return FAIL
                moment.remarks.add(Remark(me.id, req.int("to"), req.str("text"), req.str("image"), now()))
                if (moment.accountId != me.id) notify(moment.accountId, "interaction")
                return OK
            }
            "moment/report" -> {
                val moment = moments.find { it.momentId == req.int("momentId") } ?: return FAIL
                reports.add(listOf("moment", me.id, moment.momentId))
                return OK
            }
            "moment/interaction_list" -> {
                val interactions = moments.filter { it.accountId == me.id }.flatMap { m ->
                    m.likes.filter { it.accountId != me.id }.map { Triple(m.momentId, it.accountId, it.time) to "赞了你的动态" } +
                        m.remarks.filter { it.accountId != me.id }.map { Triple(m.momentId, it.accountId, it.time) to it.text }
                }.sortedByDescending { it.first.third }.map { (key, text) ->
                    val from = accounts.getValue(key.second)
                    linkedMapOf("momentId" to key.first, "from" to from.id, "fromName" to from.name,
                        "fromAvatar" to url(base, from.avatar), "text" to text, "time" to key.third, "status" to 0)
                }
                return linkedMapOf("status" to 0, "interactions" to interactions)
            }
            "moment/create" -> {
                val uuids = req.getAsJsonArray("images")?.map { it.asString } ?: listOf()
                moments.add(Moment(nextMomentId++, me.id, req.str("text"), uuids.map { "storage/image/$it" }, now()))
                return OK
            }
            "activity/recommend" -> return linkedMapOf("status" to 0,
                "activitys" to activities.map { activityJson(it, me, base) })
            "activity/detail" -> {
                val activity = activities.find { it.activityId == req.int("activityId") } ?: return FAIL
                return linkedMapOf("status" to 0, "activity" to activityJson(activity, me, base),
                    "remarks" to activity.remarks.map { remarkJson("activityId", activity.activityId, it, base) })
            }
            "activity/join" -> {
                val activity = activities.find { it.activityId == req.int("activityId") } ?: return FAIL
                if (activity.time < now() || applications.any { it.activityId == activity.activityId && it.accountId == me.id }) {
                    return FAIL
                }
                applications.add(Application(activity.activityId, me.id, req.str("idname"), req.str("idcard"),
                    req.str("idphone"), now()))
                if (activity.accountId != me.id) notify(activity.accountId, "notification")
                return OK
            }
            "activity/remark" -> {
                val activity = activities.find { it.activityId == req.int("activityId") } ?: return FAIL
                activity.remarks.add(Remark(me.id, req.int("to"), req.str("text"), req.str("image"), now()))
                return OK
            }
            "activity/notice_list" -> {
                val notices = applications.filter { a ->
                    a.accountId == me.id || activities.any { it.activityId == a.activityId && it.accountId == me.id }
                }.sortedByDescending { it.time }.map { a ->
                    val activity = activities.first { it.activityId == a.activityId }
                    val owner = accounts.getValue(activity.accountId)
                    val applicant = accounts.getValue(a.accountId)
                    linkedMapOf("noticeType" to if (a.accountId == me.id) "apply" else "review",
                        "activityId" to activity.activityId, "activityTitle" to activity.title, "ownerId" to owner.id,
                        "ownerName" to owner.name, "ownerAvatar" to url(base, owner.avatar), "accountId" to applicant.id,
                        "accountName" to applicant.name, "accountAvatar" to url(base, applicant.avatar),
                        "applicantId" to a.idcard, "applicantName" to a.idname, "applicantPhone" to a.idphone,
                        "time" to a.time, "status" to a.status)
                }
                return linkedMapOf("status" to 0, "notices" to notices)
            }
            "message/greet" -> {
                val to = accounts[req.int("to")]?.takeIf { it.id != me.id } ?: return FAIL
                greets.add(Greet(nextGreetId++, me.id, to.id, req.str("text"), now()))
                notify(to.id, "greet")
                return OK
            }
            "message/received_greets" -> return linkedMapOf("status" to 0,
                "greets" to greets.filter { it.to == me.id }.sortedByDescending { it.greetId }.map { greetJson(it, base) })
        }
        return null
    }

    /** Sends a frame to the account now, or keeps it until the account's socket opens. */
    private fun push(accountId: Int, frame: String) {
        val socket = sockets[accountId]
        if (socket != null && socket.isOpen) {
            socket.send(frame)
        } else {
            pending.getOrPut(accountId) { mutableListOf() }.add(frame)
        }
    }

    private fun notify(accountId: Int, key: String) = push(accountId, "notification:" + gson.toJson(listOf(
        linkedMapOf("notificationKey" to key, "notificationValue" to 1, "time" to now(), "status" to 0))))

    /** account-chat and reply-greet: the chat id is the greet id, whose two accounts are the parties. */
    private fun relay(senderId: Int, kind: String, json: String) {
        if (kind != "account-chat" && kind != "reply-greet") return
        val message = JsonParser.parseString(json).asJsonObject
        val greet = greets.find { it.greetId == message.int("chatId") } ?: return
        val receiverId = when (senderId) {
            greet.to -> greet.from
            greet.from -> greet.to
            else -> return
        }
        if (kind == "reply-greet" && senderId == greet.to) {
            greet.isReply = 1
            greet.status = 1
        }
        val sender = accounts.getValue(senderId)
        push(receiverId, "chat:" + gson.toJson(linkedMapOf("uuid" to message.str("uuid"), "cmid" to nextCmid++,
            "chatId" to greet.greetId, "chatType" to message.str("chatType"), "chatTitle" to sender.name,
            "fromId" to sender.id, "fromName" to sender.name, "fromAvatar" to message.str("fromAvatar"),
            "time" to message.int("time"), "contentType" to message.str("contentType"),
            "content" to message.str("content"), "status" to message.int("status"))))
    }

    /** The signed-in account named by /message/{accountId}/{phone}/{token}. */
    private fun socketAccount(descriptor: String): Account? {
        val parts = descriptor.trim('/').split('/')
        if (parts.size != 4 || parts[0] != "message") return null
        return signedIn(parts[2], parts[3], parts[1].toIntOrNull() ?: return null)
    }

    private inner class Sockets(port: Int) : WebSocketServer(InetSocketAddress(port)) {
        val started = CountDownLatch(1)
        var failure: Exception? = null

        override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
            if (synchronized(lock) { socketAccount(request.resourceDescriptor) } == null) {
                throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "not signed in")
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            synchronized(lock) {
                val account = socketAccount(handshake.resourceDescriptor)
                if (account == null) {
                    conn.close(CloseFrame.POLICY_VALIDATION)
                    return
                }
                conn.setAttachment(account.id)
                sockets[account.id] = conn
                pending.remove(account.id)?.forEach { conn.send(it) }
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            synchronized(lock) {
                val id = conn.getAttachment<Int>()
                if (id != null && sockets[id] === conn) sockets.remove(id)
            }
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val idx = message.indexOf(':')
            val id = conn.getAttachment<Int>()
            if (idx < 0 || id == null) return
            synchronized(lock) { relay(id, message.substring(0, idx), message.substring(idx + 1)) }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) {
                failure = ex
                started.countDown()
            } else {
                System.err.println("websocket: $ex")
            }
        }

        override fun onStart() {
            started.countDown()
        }
    }

    companion object {
        private val OK: Map<String, Any> = mapOf("status" to 0)
        private val FAIL: Map<String, Any> = mapOf("status" to -1)
        private val COLOURS = intArrayOf(0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC)
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8081, args.getOrNull(1)?.toInt() ?: 9080)
    server.start()
    println("Stand-in server: HTTP on port ${server.httpPort}, WebSocket on port ${server.wsPort}")
}
