/*
 * Wraps four JSON-over-POST server calls and a set of local chat and message operations backed by
 * the app database. Each network method turns its arguments into a request data class and
 * serializes it with Gson. It enqueues the request through a Retrofit service built on the client
 * configured in init. The outcome becomes a callback code: 0 only when a body arrived with status
 * 0, otherwise -1. Local methods copy fields between database entities and model objects, and
 * sendMessage joins both sides by storing and summarizing a message only after AppService accepts
 * it.
 */
package com.lannono.android.data

import android.util.Log

import com.google.gson.Gson
import com.lannono.android.AppConst
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.ChatEntity
import com.lannono.android.data.database.MessageEntity
import com.lannono.android.data.model.Chat
import com.lannono.android.data.model.Greet
import com.lannono.android.data.model.Message
import com.lannono.android.service.AppService

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class MessagesModel {
    /**
     * Gson turns each property name into a JSON key, so renaming a property changes what the
     * server receives or parses.
     */
    data class ReceivedGreetsRequest(val phone: String, val token: String, val accountId: Int)
    data class ReceivedGreetsResponse(val greets: List<Greet>, val status: Int)

    data class SendGreetRequest(val phone: String, val token: String, val accountId: Int, val to: Int, val text: String)
    data class SendGreetResponse(val status: Int)

    data class ReportUserRequest(val phone: String, val token: String, val accountId: Int, val reportId: Int, val reportReason: String)
    data class ReportUserResponse(val status: Int)

    data class BlockUserRequest(val phone: String, val token: String, val accountId: Int, val blockId: Int)
    data class BlockUserResponse(val status: Int)

    /**
     * Paths are resolved against AppConst.BASE_URL, and every call posts a raw JSON body rather
     * than letting the converter serialize an object.
     */
    interface MessagesInterface {
        @POST("message/received_greets")
        fun getReceivedGreets(@Body body: RequestBody): Call<ReceivedGreetsResponse>

        @POST("message/greet")
        fun sendGreet(@Body body: RequestBody): Call<SendGreetResponse>

        @POST("account/report")
        fun reportUser(@Body body: RequestBody): Call<ReportUserResponse>

        @POST("account/block")
        fun blockUser(@Body body: RequestBody): Call<BlockUserResponse>
    }

    /**
     * Set once in init; because every use goes through ?., a null value would skip the request
     * without ever invoking the caller's callback.
     */
    private var retrofit: Retrofit?

    init {
        val baseUrl = AppConst.BASE_URL
        val logging = HttpLoggingInterceptor()

        // request bodies carry phone and token, so only the request line is logged
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // Added as an application interceptor, so each request is logged once as the app issued
        // it.
        val client = OkHttpClient.Builder().addInterceptor(logging).build()

        retrofit = Retrofit.Builder().baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    /**
     * Calls back (0, greets) on success and (-1, null) on a transport failure, an HTTP error
     * (body() is then null) or a nonzero status; Retrofit on Android delivers this on the main
     * thread by default.
     */
    fun doReceivedGreetsRequest(phone: String, token: String, accountId: Int, callback: (Int, List<Greet>?) -> Unit) {
        // A new service proxy is created per call; the same pattern repeats in the other three
        // requests.
        val messagesInterface = retrofit?.create(MessagesInterface::class.java)
        val data = ReceivedGreetsRequest(phone, token, accountId)
        // Although it goes through FormBody, this is the Gson JSON text with an application/json
        // type, not form-encoded fields.
        val body = FormBody.create(MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(data))
        messagesInterface?.getReceivedGreets(body)?.enqueue(object : Callback<ReceivedGreetsResponse> {
            override fun onFailure(call: Call<ReceivedGreetsResponse>, t: Throwable) {
                callback.invoke(-1, null)
            }

            override fun onResponse(call: Call<ReceivedGreetsResponse>, response: Response<ReceivedGreetsResponse>) {
                val rr = response.body()
                if (rr != null && rr.status == 0) {
                    callback.invoke(0, rr.greets)
                } else {
                    callback.invoke(-1, null)
                }
            }
        })
    }

    /**
     * Same flow as the greets request, but success carries no payload, so the callback gets only 0
     * or -1.
     */
    fun doSendGreetRequest(phone: String, token: String, accountId: Int, to: Int, text: String, callback: (Int) -> Unit) {
        val messagesInterface = retrofit?.create(MessagesInterface::class.java)
        val data = SendGreetRequest(phone, token, accountId, to, text)
        val body = FormBody.create(MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(data))
        messagesInterface?.sendGreet(body)?.enqueue(object : Callback<SendGreetResponse> {
            override fun onFailure(call: Call<SendGreetResponse>, t: Throwable) {
                callback.invoke(-1)
            }

            override fun onResponse(call: Call<SendGreetResponse>, response: Response<SendGreetResponse>) {
                val rr = response.body()
                if (rr != null && rr.status == 0) {
                    callback.invoke(0)
                } else {
                    callback.invoke(-1)
                }
            }
        })
    }

    /**
     * Sends the reported account id and free-text reason; the result is collapsed to 0 or -1
     * exactly as in sendGreet.
     */
    fun doReportUserRequest(phone: String, token: String, accountId: Int, reportId: Int, reportReason: String, callback: (Int) -> Unit) {
        val messagesInterface = retrofit?.create(MessagesInterface::class.java)
        val data = ReportUserRequest(phone, token, accountId, reportId, reportReason)
        val body = FormBody.create(MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(data))
        messagesInterface?.reportUser(body)?.enqueue(object : Callback<ReportUserResponse> {
            override fun onFailure(call: Call<ReportUserResponse>, t: Throwable) {
                callback.invoke(-1)
            }

            override fun onResponse(call: Call<ReportUserResponse>, response: Response<ReportUserResponse>) {
                val rr = response.body()
                if (rr != null && rr.status == 0) {
                    callback.invoke(0)
                } else {
                    callback.invoke(-1)
                }
            }
        })
    }

    /**
     * Same 0 or -1 contract as the report request, with blockId naming the account to block.
     */
    fun doBlockUserRequest(phone: String, token: String, accountId: Int, blockId: Int, callback: (Int) -> Unit) {
        val messagesInterface = retrofit?.create(MessagesInterface::class.java)
        val data = BlockUserRequest(phone, token, accountId, blockId)
        val body = FormBody.create(MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(data))
        messagesInterface?.blockUser(body)?.enqueue(object : Callback<BlockUserResponse> {
            override fun onFailure(call: Call<BlockUserResponse>, t: Throwable) {
                callback.invoke(-1)
            }

            override fun onResponse(call: Call<BlockUserResponse>, response: Response<BlockUserResponse>) {
                val rr = response.body()
                if (rr != null && rr.status == 0) {
                    callback.invoke(0)
                } else {
                    callback.invoke(-1)
                }
            }
        })
    }

    /**
     * Runs the query synchronously on the calling thread and invokes the callback before
     * returning; a null result from the DAO yields an empty list.
     */
    fun getChatList(callback: (List<Chat>) -> Unit) {
        val chatDao = AppDatabase.getInstance().chatDao()
        val chatEntities = chatDao.getChatList(0)
        val chats = mutableListOf<Chat>()
        chatEntities?.forEach { entity: ChatEntity ->
            val chat = Chat(entity.chatId, entity.chatType, entity.avatar, entity.title, entity.brief, entity.time, entity.status, entity.unread, entity.avatar1, entity.avatar2, entity.avatar3)
            chats.add(chat)
        }
        callback.invoke(chats)
    }

    /**
     * Sets avatar and avatar1 to the same value so the slot-filling in updateLocalChat(message)
     * treats it as the first participant; unread, avatar2 and avatar3 keep ChatEntity's defaults.
     */
    fun createLocalChat(chatId: Int, chatType: String, avatar: String, title: String, brief: String, status: Int) {
        val chatDao = AppDatabase.getInstance().chatDao()

        val chat = ChatEntity()

        chat.chatId = chatId
        chat.chatType = chatType
        chat.avatar = avatar
        chat.avatar1 = avatar
        chat.title = title
        chat.brief = brief
        // Stored in whole seconds, for example 12,345,678 ms becomes 12,345, matching the time
        // values compared in updateLocalChat(message).
        chat.time = (System.currentTimeMillis() / 1000).toInt()
        chat.status = status

        chatDao.insert(chat)
    }

    /**
     * Returns null when no row matches both chatId and chatType.
     */
    fun getLocalChat(chatId: Int, chatType: String): Chat? {
        val chatDao = AppDatabase.getInstance().chatDao()

        val chat = chatDao.getChat(chatId, chatType)

        if (chat != null) {
            return Chat(chat.chatId, chat.chatType, chat.avatar, chat.title, chat.brief, chat.time, chat.status, chat.unread, chat.avatar1, chat.avatar2, chat.avatar3)
        }
        return null
    }


    /**
     * Overwrites every column from the model without reading the stored row first, then notifies
     * AppService so listeners reload this chat.
     */
    fun updateLocalChat(chat: Chat) {
        val chatDao = AppDatabase.getInstance().chatDao()

        val chatEntity = ChatEntity()

        chatEntity.chatId = chat.chatId
        chatEntity.chatType = chat.chatType
        chatEntity.avatar = chat.avatar
        chatEntity.title = chat.title
        chatEntity.brief = chat.brief
        chatEntity.time = chat.time
        chatEntity.status = chat.status
        chatEntity.unread = chat.unread
        chatEntity.avatar1 = chat.avatar1
        chatEntity.avatar2 = chat.avatar2
        chatEntity.avatar3 = chat.avatar3

        chatDao.update(chatEntity)

        AppService.getInstance().notifyOnUpdated(chat.chatId, chat.chatType)
    }

    /**
     * Preserves the DAO's ordering and returns an empty list instead of null when the query gives
     * nothing.
     */
    fun getChatMessageList(chatId: Int, chatType: String): List<Message> {
        var messages = AppDatabase.getInstance().messageDao().getChatMessageList(chatId, chatType)

        if (messages != null) {
            var res: MutableList<Message> = mutableListOf<Message>()
            for (msg in messages) {
                var m = Message(msg.uuid, msg.cmid, msg.chatId, msg.chatType, msg.chatTitle, msg.fromId, msg.fromName, msg.fromAvatar, msg.contentType, msg.content, msg.time, msg.status)
                res.add(m)
            }
            return res
        }
        return listOf<Message>()
    }

    fun saveChatMessage(message: Message) {
        val entity = MessageEntity(message)
        AppDatabase.getInstance().messageDao().insert(entity)
    }

    /**
     * Creates the chat row on the first message for an id and type pair; otherwise it merges the
     * message into the existing summary and avatar slots.
     */
    fun updateLocalChat(message: Message) {
        val chatDao = AppDatabase.getInstance().chatDao()
        var chat = chatDao.getChat(message.chatId, message.chatType)

        if (chat == null) {
            val chatE = ChatEntity()

            chatE.chatId = message.chatId
            chatE.chatType = message.chatType
            chatE.avatar = message.fromAvatar
            chatE.avatar1 = message.fromAvatar
            chatE.title = message.chatTitle
            chatE.brief = message.content
            chatE.time = message.time
            chatE.status = message.status
            // A chat created from a message starts with no unread count, the same reset the update
            // branch applies.
            chatE.unread = 0

            chatDao.insert(chatE)

            Log.i("MessagesModel", "updateLocalChat insert brief:${chatE.brief}")
        } else {
            //update summary from a newer message, reset unread
            if (message.time > chat.time) {
                chat.brief = message.content
                chat.time = message.time
                chat.status = message.status
                chat.title = message.chatTitle
            }
            chat.unread = 0

            //update avatars
            if (chat.avatar1 == "") {
                chat.avatar1 = message.fromAvatar
            } else if (chat.avatar2 == "") {
                if (chat.avatar1 != message.fromAvatar) {
                    chat.avatar2 = message.fromAvatar
                }
            } else if (chat.avatar3 == "") {
                if (chat.avatar1 != message.fromAvatar && chat.avatar2 != message.fromAvatar) {
                    chat.avatar3 = message.fromAvatar
                }
            }
            chatDao.update(chat)

            // Re-read only so the log shows the value actually stored.
            chat = chatDao.getChat(message.chatId, message.chatType)
            Log.i("MessagesModel", "updateLocalChat brief:${chat?.brief}")
        }
    }

    /**
     * Returns false and stores nothing when AppService rejects the message, and qt is passed
     * through untouched. On success the message is saved before the chat summary is updated, and
     * notification comes last so listeners see both.
     */
    fun sendMessage(qt: String, message: Message): Boolean {
        if (AppService.getInstance().sendMessage(qt, message)) {
            saveChatMessage(message)
            updateLocalChat(message)
            AppService.getInstance().notifyOnUpdated(message.chatId, message.chatType)
            return true
        }
        return false
    }
}
