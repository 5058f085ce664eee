package com.lannono.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lannono.android.data.AuthModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.server.StubServer
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * Base of the app's tests: the stand-in server runs in-process on free ports and the app's two
 * URL settings point at it. Surefire forks a JVM per test class, so the app's singletons start
 * fresh in each class; the tests of one class run in order on the state the earlier ones left.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Retrofit answers on the main thread only where the VM is Dalvik, as on a device.
            System.setProperty("java.vm.name", "Dalvik")
            server = StubServer(0, 0)
            server.start()
            System.setProperty("lannono.base_url", "http://127.0.0.1:${server.httpPort}/")
            System.setProperty("lannono.websocket_base_url", "ws://127.0.0.1:${server.wsPort}/message")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper a second on, for what the views post with a delay (a page switch). */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The row at [position] of a list, scrolled to and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        waitUntil("row $position") { later(); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs the main looper until [done] holds, for the server's answers to come back. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** The last launch, for a test to destroy or re-create its activity as the system does. */
    lateinit var controller: ActivityController<MainActivity>

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /** Signs in through the app's AuthModel as the login screen does, then launches the app. */
    fun launchSignedIn(phone: String): MainActivity {
        val model = AuthModel()
        var sent: Int? = null
        model.sms(phone) { sent = it }
        waitUntil("sms") { sent == 0 }
        var done = false
        model.login(phone, server.smsCode(phone)!!) { _, auth, account ->
            AppDatabase.instance.prepare(auth!!.phone)
            model.setupLogin(auth, account!!)
            done = true
        }
        waitUntil("login") { done }
        return launch()
    }

    /** The fragment shown last in the activity's container. */
    fun shown(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.fragments.lastOrNull { it.isVisible && it.id == R.id.lannono_context_view }

    fun type(view: View, text: String) {
        (view as TextView).text = text
    }

    /** The app's buttons ignore a click within 200 ms of the last by the looper's clock, so the clock moves first. */
    fun click(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        view.performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** How many times the app has broadcast [action]. */
    fun broadcasts(action: String) = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.count { it.action == action }

    /** How many receivers are registered for [action]. */
    fun receivers(action: String) = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.intentFilter.hasAction(action) }

    /** Whether tab [index] of a segment is drawn selected. */
    fun drawnSelected(tabs: QMUITabSegment, index: Int) = (tabs.getChildAt(0) as ViewGroup).getChildAt(index).isSelected

    /** Another user of the server: HTTP calls and a WebSocket, as a second client would make them. */
    inner class OtherUser(val phone: String) {
        val token: String
        val accountId: Int
        val frames = LinkedBlockingQueue<String>()
        private var socket: WebSocketClient? = null

        init {
            post("account/sms", mapOf("phone" to phone))
            val login = post("account/login", mapOf("phone" to phone, "vcode" to server.smsCode(phone)!!))
            token = login["token"].asString
            accountId = login["accountId"].asInt
        }

        fun post(path: String, body: Map<String, Any>): JsonObject {
            val connection = URL("http://127.0.0.1:${server.httpPort}/$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
            return connection.inputStream.use { Gson().fromJson(it.reader(), JsonObject::class.java) }
        }

        /** A request signed as this user. */
        fun call(path: String, vararg fields: Pair<String, Any>): JsonObject =
            post(path, mapOf("phone" to phone, "token" to token, "accountId" to accountId) + fields)

        fun connect() {
            socket = object : WebSocketClient(URI("ws://127.0.0.1:${server.wsPort}/message/$accountId/$phone/$token")) {
                override fun onOpen(handshakedata: ServerHandshake?) {}
                override fun onMessage(message: String) { frames.add(message) }
                override fun onClose(code: Int, reason: String?, remote: Boolean) {}
                override fun onError(ex: Exception?) {}
            }.apply { connectBlocking() }
        }

        fun send(frame: String) = socket!!.send(frame)
    }
}
