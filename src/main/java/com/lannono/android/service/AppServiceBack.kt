/*
 * Keeps one WebSocket connection for the signed-in account, sends outgoing chat messages over it
 * and saves each incoming frame into the local database. prepare() must run first, because it sets
 * the application context, the URI and the client that sendMessage and both broadcast methods use.
 * An incoming frame goes from InnerClient.onMessage into the message table, then to a received
 * broadcast, and for "chat" frames also through updateLocalChat, which inserts or refreshes the
 * chat row and sends an update broadcast. Bound components reach the service through InnerBinder,
 * while other code can use the companion instance.
 */
package com.lannono.android.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.lannono.android.AppConst
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.AuthEntity
import com.lannono.android.data.database.ChatEntity
import com.lannono.android.data.database.MessageEntity
import com.lannono.android.data.model.Message
import com.lannono.android.utility.DateUtility
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class AppServiceBack : Service() {

    private lateinit var appContext: Context

    /**
     * Set to true in onCreate and back to false in onDestroy, so it reflects the service lifecycle
     * callbacks on this object.
     */
    var isServiceRunning = false
    private val mBinder: InnerBinder = InnerBinder()

    private lateinit var client: InnerClient
    private lateinit var uri: URI

    /**
     * Builds one object by calling the constructor directly and exposes it through the companion
     * instance, so every caller of instance shares the same client and context.
     */
    private object Single {
        val sin = AppServiceBack()
    }

    fun prepare(activity: FragmentActivity, auth: AuthEntity) {
        // The application's context, so a destroyed activity is not kept
        this.appContext = activity.applicationContext

        // With accountId 42, phone "555" and token "t", the result is "<base>/42/555/t".
        val uri_string = String.format("%s/%d/%s/%s", AppConst.WEBSOCKET_BASE_URL, auth.accountId, auth.phone, auth.token)
        this.uri = URI.create(uri_string)
        this.client = InnerClient(this.uri)
        // In Java-WebSocket, connect() returns at once and connects on its own thread, so the
        // connection may not be open yet when prepare returns.
        this.client.connect()

        // Log only the host: the full URI carries the auth token
        Log.i("AppService", "URI " + this.uri.host)
    }

    /**
     * Notes: please call prepare() first to initialize and connect the client
     * Send message to server
     * Returns true if the message was sent, false if the connection failed
     */
    @Throws(InterruptedException::class)
    fun sendMessage(qt: String, message: Message): Boolean {
        // The frame sent is "qt:json", the same layout that onMessage splits at the first colon.
        Log.i("AppService", "sendMessage:" + qt + "|" + Gson().toJson(message))
        if(!client.isOpen) {
            // reconnectBlocking waits until the reconnect succeeds or fails and can throw
            // InterruptedException, which is why the method declares it.
            if(!client.reconnectBlocking()) {
                Log.i("sendMessage", "client connection error")
                return false
            }
        }
        client.send(qt + ":" +Gson().toJson(message))
        return true
    }

    /**
     * Update local chat dialog
     */
    fun updateLocalChat(message: MessageEntity) {
        // Store chat
        val chatDao = AppDatabase.instance.chatDao()
        // A chat is looked up by the pair of chatId and chatType. A new chat starts with unread 1,
        // and the sender's avatar is stored both as avatar and avatar1.
        var chat: ChatEntity? = chatDao.getChat(message.chatId, message.chatType)
        if(chat == null) {
            chat = ChatEntity()
            chat.chatId = message.chatId
            chat.chatType = message.chatType
            chat.avatar = message.fromAvatar
            chat.avatar1 = message.fromAvatar
            chat.title = message.chatTitle
            chat.brief = message.content
            chat.time = message.time
            chat.status = message.status
            chat.unread = 1
            chatDao.insert(chat)
            Log.i("insert chat", chat.brief)
        } else {
            // Only a newer message replaces the summary fields. If the stored time is 100 and the
            // message time is 90, only unread goes up.
            if(message.time > chat.time) {
                chat.brief = message.content
                chat.time = message.time
                chat.status = message.status
                chat.title = message.chatTitle
            }
            chat.unread = chat.unread + 1

            // Fills up to three distinct sender avatars in order, with "" meaning a free slot. If
            // avatar1 is "a", a sender "a" changes nothing and a sender "b" becomes avatar2; once
            // all three are set, nothing changes.
            if(chat.avatar1 == "") {
                chat.avatar1 = message.fromAvatar
            } else if(chat.avatar2 == "") {
                if(chat.avatar1 != message.fromAvatar)
                    chat.avatar2 = message.fromAvatar
            } else if(chat.avatar3 == "") {
                if(chat.avatar1 != message.fromAvatar && chat.avatar2 != message.fromAvatar)
                    chat.avatar3 = message.fromAvatar
            }

            chatDao.update(chat)
            Log.i("update chat", chat.brief)
        }

        // Sent after the insert or update, so listeners that reload the chat see the new row.
        notifyOnUpdated(chat.chatId, chat.chatType)
    }

    /**
     * Notify listeners when a message is received
     */
    fun notifyOnReceived(chatId: Int, chatType: String) {
        // Receivers get chatId and chatType as extras to find the affected chat. This uses
        // appContext, so it needs prepare() first.
        val intent = Intent("com.lannono.chat_message_receiver")
        intent.putExtra("chatId", chatId)
        intent.putExtra("chatType", chatType)
        appContext.sendBroadcast(intent)
    }

    /**
     * Notify listeners when a dialog is updated
     */
    fun notifyOnUpdated(chatId: Int, chatType: String) {
        val intent = Intent("com.lannono.chat_update")
        intent.putExtra("chatId", chatId)
        intent.putExtra("chatType", chatType)
        appContext.sendBroadcast(intent)
    }

    /**
     * Called at the beginning of each routine to check status
     */
    private fun routineCheck(): Boolean {
        Log.i("AppService", "routineCheck")
        return false
    }

    /**
     * Called if routineCheck() returns false
     */
    private fun routineInit(): Boolean {
        Log.i("AppService", "routineInit")
        return true
    }

    /**
     * Runs the status check and initializes when it fails
     */
    private fun routine() {
        Log.i("AppService", "routine at " + DateUtility.currentTimestamp.toString())

        if(!routineCheck()) {
            routineInit()
        }
    }

    /**
     * Near-real-time WebSocket Client
     */
    inner class InnerClient(uri: URI) : WebSocketClient(uri) {
        override fun onOpen(handshakedata: ServerHandshake?) {
            // Log only the host: the full URI carries the auth token
            Log.i("AppService", "onOpen " + uri.host)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Log.i("AppService", "onClose")
        }

        /**
         * The frame is split at the first colon only: "chat:{"a":"b:c"}" gives qt "chat" and qd
         * "{"a":"b:c"}", so colons inside the JSON are kept.
         */
        override fun onMessage(message: String?) {
            Log.i("AppService", "onMessage:" + message)
            if(message != null) {
                val index = message.indexOf(':')
                val qt = message.substring(0, index)
                val qd = message.substring(index + 1)

                val msgEntity = Gson().fromJson<MessageEntity>(qd, MessageEntity::class.java)

                // insert message
                val messageDao = AppDatabase.instance.messageDao()
                // Every frame is stored and announced as received; only qt "chat" also updates the
                // chat summary row.
                messageDao.insert(msgEntity)

                notifyOnReceived(msgEntity.chatId, msgEntity.chatType)
                if (qt == "chat") {
                    updateLocalChat(msgEntity)
                }
            }
        }

        override fun onError(ex: Exception?) {
            Log.i("AppService", "onError", ex)
        }
    }

    override fun onCreate() {
        super.onCreate()
        isServiceRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false
    }

    /**
     * Lets a bound component get this service object directly from the IBinder it receives.
     */
    inner class InnerBinder : Binder() {
        fun getService() : AppServiceBack {
            return this@AppServiceBack
        }
    }

    /**
     * Returns the same binder that onBind hands to the system.
     */
    fun getMBinder(): InnerBinder {
        return mBinder
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    companion object {
        val instance: AppServiceBack = Single.sin
    }
}
