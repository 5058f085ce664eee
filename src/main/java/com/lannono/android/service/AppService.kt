/*
 * Keeps a WebSocket connection open for a signed-in account, saves incoming chat messages and
 * notification counters to the local database, and announces each change through app broadcasts.
 * setup must store the application context first, because every notify method broadcasts through
 * it; prepare then builds the socket URL from the account and starts connecting. A "chat" frame is
 * stored, announced, folded into its chat summary and counted on the badge counter; a
 * "notification" frame merges counters. Each onStartCommand re-arms a wake-up alarm and runs
 * routine, which reconnects a closed client while credentials are set. Credentials and the client
 * live in the companion object, so every AppService object shares them.
 */
package com.lannono.android.service

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.lannono.android.AppConst
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.AuthEntity
import com.lannono.android.data.database.ChatEntity
import com.lannono.android.data.database.MessageEntity
import com.lannono.android.data.database.NotificationEntity
import com.lannono.android.data.model.Message
import com.lannono.android.utility.DateUtility

import java.net.URI

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class AppService : Service() {

  /**
   * Tracks its own isConnected flag from the open, close and error callbacks; routineCheck
   * requires both this flag and the library's isOpen.
   */
  inner class InnerClient(uri: URI): WebSocketClient(uri) {
    var isConnected = false

    override fun onOpen(handshakedata: ServerHandshake?) {
      isConnected = true
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
      isConnected = false
    }

    override fun onMessage(message: String?) {
      if (message != null) {
        // messages are framed as "<type>:<json>"
        val idx = message.indexOf(':')
        // key is the text before the first colon and value is everything after it, so the JSON may
        // itself contain colons; "chat:{...}" gives key "chat".
        val key = message.substring(0, idx)
        val value = message.substring(idx+1)
        if (key == "chat") {
          // The message is stored before receivers are told, so a receiver reading the database on
          // notifyOnReceived can already find it.
          val msgEntity = Gson().fromJson(value, MessageEntity::class.java)
          val dao = AppDatabase.getInstance().messageDao()
          dao.insert(msgEntity)
          notifyOnReceived(msgEntity.chatId, msgEntity.chatType)
          updateLocalChat(msgEntity)
          val ndao = AppDatabase.getInstance().notificationDao()
          // The "badge" row counts received chat messages: it is created with value 1 on the first
          // message and raised by one for each later one.
          val notificationEntity = ndao.getNotification("badge")
          if (notificationEntity == null) {
            val newNoti = NotificationEntity()
            newNoti.notificationKey = "badge"
            newNoti.notificationValue = 1
            newNoti.time = DateUtility.currentTimestamp
            newNoti.status = 0
            AppDatabase.getInstance().notificationDao().insert(newNoti)
          } else {
            notificationEntity.notificationValue += 1
            AppDatabase.getInstance().notificationDao().update(notificationEntity)
          }
          notifyOnNotification()
        } else if (key == "notification") {
          // For an existing key, "badge" takes the incoming value while every other key adds to
          // it, so a stored "greet" of 2 plus an incoming 3 gives 5; status and time always come
          // from the incoming item. Unknown keys are inserted as they arrive.
          val entities = Gson().fromJson(value, Array<NotificationEntity>::class.java)
          val dao = AppDatabase.getInstance().notificationDao()
          for (item in entities) {
            val notificationEntity = dao.getNotification(item.notificationKey)
            if (notificationEntity == null) {
              dao.insert(item)
            } else {
              if (item.notificationKey == "badge") {
                notificationEntity.notificationValue = item.notificationValue
              } else {
                notificationEntity.notificationValue += item.notificationValue
              }
              notificationEntity.status = item.status
              notificationEntity.time = item.time
              dao.update(notificationEntity)
            }
          }
          // Broadcasts once, after the whole array is merged, so receivers see the final counts.
          notifyOnNotification()
        }
      }
    }

    override fun onError(ex: Exception?) {
      Log.i("AppService", "onError", ex)
      isConnected = false
    }
  }

  /**
   * Returned from onBind, so a bound caller can reach this service's public methods.
   */
  inner class InnerBinder: Binder() {
    fun getService() = this@AppService
  }

  companion object {
    private lateinit var appContext: Context
    private lateinit var uri: URI
    /**
     * prepare must run before sendMessage or a routine check with credentials set, since reading a
     * lateinit property before it is assigned throws.
     */
    private lateinit var client: InnerClient
    private var accountId = 0
    private var phone = ""
    private var token = ""
    @JvmField
    val instance = Single.sin

    fun getInstance() = instance
  }

  fun setup(activity: FragmentActivity) {
    // The application's context, so a destroyed activity is not kept
    AppService.appContext = activity.applicationContext
  }

  /**
   * Builds base/accountId/phone/token, so accountId 7 gives ".../7/<phone>/<token>". It replaces
   * any earlier client with a new one and starts connecting without waiting.
   */
  fun prepare(auth: AuthEntity) {
    accountId = auth.accountId
    phone = auth.phone
    token = auth.token
    val s = String.format(
      "%s/%d/%s/%s",
      AppConst.WEBSOCKET_BASE_URL, accountId, phone, token
    )
    uri = URI.create(s)
    client = InnerClient(uri)
    client.connect()
  }

  /**
   * qt becomes the frame type before the colon, the same framing onMessage parses. If the socket
   * is not open, it blocks on a reconnect and returns false without sending when that fails.
   */
  fun sendMessage(qt: String, message: Message): Boolean {
    if (!client.isOpen) {
      if (!client.reconnectBlocking()) {
        Log.i("sendMessage", "client connection error")
        return false
      }
    }
    client.send("$qt:" + Gson().toJson(message))
    return true
  }

  /**
   * Creates or refreshes the chat summary row keyed by chatId and chatType, and counts the message
   * as unread.
   */
  fun updateLocalChat(message: MessageEntity) {
    val dao = AppDatabase.getInstance().chatDao()
    var chatEntity = dao.getChat(message.chatId, message.chatType)
    if (chatEntity == null) {
      chatEntity = ChatEntity()
      chatEntity.chatId = message.chatId
      chatEntity.chatType = message.chatType
      chatEntity.avatar = message.fromAvatar
      chatEntity.avatar1 = message.fromAvatar
      chatEntity.title = message.chatTitle
      chatEntity.brief = message.content
      chatEntity.time = message.time
      chatEntity.status = message.status
      chatEntity.unread = 1
      dao.insert(chatEntity)
      Log.i("insert chat", chatEntity.brief)
    } else {
      // when chat exists
      if (message.time > chatEntity.time) {
        chatEntity.brief = message.content
        chatEntity.time = message.time
        chatEntity.status = message.status
        chatEntity.title = message.chatTitle
      }
      chatEntity.unread += 1
      // update avatars
      if (chatEntity.avatar1 == "") {
        chatEntity.avatar1 = message.fromAvatar
      } else if (chatEntity.avatar2 == "") {
        if (chatEntity.avatar1 != message.fromAvatar) {
          chatEntity.avatar2 = message.fromAvatar
        }
      } else if (chatEntity.avatar3 == "") {
        if (chatEntity.avatar1 != message.fromAvatar && chatEntity.avatar2 != message.fromAvatar) {
          chatEntity.avatar3 = message.fromAvatar
        }
      }
      // update db
      dao.update(chatEntity)
    }
    notifyOnUpdated(chatEntity.chatId, chatEntity.chatType)
  }

  /**
   * Sends one broadcast for each counter key whose stored value is positive; only the badge intent
   * carries the count.
   */
  fun notifyOnNotification() {
    val dao = AppDatabase.getInstance().notificationDao()
    var o = dao.getNotification("badge")
    if (o != null && o.notificationValue > 0) {
      val intent = Intent("com.lannono.notification_badge")
      intent.putExtra("badgeCount", o.notificationValue)
      appContext.sendBroadcast(intent)
    }
    o = dao.getNotification("greet")
    if (o != null && o.notificationValue > 0) {
      val intent = Intent("com.lannono.notification_greet")
      appContext.sendBroadcast(intent)
    }
    o = dao.getNotification("interaction")
    if (o != null && o.notificationValue > 0) {
      val intent = Intent("com.lannono.notification_interaction")
      appContext.sendBroadcast(intent)
    }
  }

  fun notifyOnReceived(chatId: Int, chatType: String) {
    val intent = Intent("com.lannono.chat_message_receiver")
    intent.putExtra("chatId", chatId)
    intent.putExtra("chatType", chatType)
    appContext.sendBroadcast(intent)
  }

  fun notifyOnUpdated(chatId: Int, chatType: String) {
    val intent = Intent("com.lannono.chat_update")
    intent.putExtra("chatId", chatId)
    intent.putExtra("chatType", chatType)
    appContext.sendBroadcast(intent)
  }

  /**
   * Returns true when no credentials are set, so routine does nothing; otherwise the connection
   * counts as healthy only when it is open and connected and not closing.
   */
  private fun routineCheck(): Boolean {
    // nothing to check while no account is prepared
    if (accountId == 0 || phone == "" || token == "") {
      return true
    }
    return !client.isClosing
            && !client.isClosed
            && client.isOpen
            && client.isConnected
  }

  private fun routineInit() {
    Log.i("AppService", "routineInit")
    if (accountId != 0 && phone != "" && token != "") {
      // Only a fully closed client is reconnected; one that is still connecting or closing is left
      // alone.
      if (client.isClosed) {
        client.reconnect()
      }
    }
  }

  private fun routine() {
    if (!routineCheck()) {
      routineInit()
    }
  }

  /**
   * Looks for the caller's package among the running processes and returns true only when that
   * process is in the foreground.
   */
  private fun isAppRunning(): Boolean {
    val packageName = packageManager.getNameForUid(Binder.getCallingUid())
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (runningProcess in activityManager.runningAppProcesses) {
      if (runningProcess.processName == packageName) {
        if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          return true
        }
      }
    }
    return false
  }

  private fun setupAlarm() {
    val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
    // Cancelling the same PendingIntent before setting keeps a single alarm pending. The trigger
    // is 15 minutes ahead while the app is in the foreground, otherwise 15 + 45 = 60 minutes.
    val pending = PendingIntent.getService(this, 0, Intent(this, AppService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
    alarm.cancel(pending)
    var triggerTime = SystemClock.elapsedRealtime() + 15 * 60 * 1000L  // force routine every 15min
    if (!isAppRunning()) {
      triggerTime += 45 * 60 * 1000L // wakeup every 60min when app is not running
    }
    alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pending)
  }

  override fun onCreate() {
    super.onCreate()
    Log.i("AppService", "onCreate")
  }

  /**
   * Each start, whether from the app or from the alarm, re-arms the next alarm before checking the
   * connection; START_STICKY asks the system to recreate the service after it is killed.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    setupAlarm()
    routine()
    isServiceRunning = true
    return START_STICKY
  }

  override fun onDestroy() {
    Log.i("AppService", "onDestroy")
    super.onDestroy()
    isServiceRunning = false
  }

  override fun onBind(intent: Intent?): IBinder? {
    Log.i("AppService", "onBind")
    return mBinder
  }

  override fun onUnbind(intent: Intent?): Boolean {
    Log.i("AppService", "onUnbind")
    return super.onUnbind(intent)
  }

  private object Single {
    val sin = AppService()
  }
  val mBinder = InnerBinder()
  var isServiceRunning = false
}
