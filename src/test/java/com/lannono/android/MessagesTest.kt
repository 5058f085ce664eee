/*
 * Exercises greets, chats, notification counts and reconnection from a signed-in user's side.
 * OtherUser instances act as the other accounts: they call the server's actions and send or
 * receive socket frames. Helpers move through the main tabs and the messages page's tabs, letting
 * each screen lay out before selecting a tab. frame feeds raw socket text straight into the
 * running service, so its parsing can be checked without the server. Each test signs in under its
 * own phone to keep its greets and chats apart, and the test that stops and restarts the server
 * sorts last.
 */
package com.lannono.android

import android.app.AlarmManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.lannono.android.data.MessagesModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Message
import com.lannono.android.service.AppService
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.chat.ChatFragment
import com.lannono.android.ui.messages.ChatsPageFragment
import com.lannono.android.ui.messages.GreetsPageFragment
import com.lannono.android.ui.messages.MessagesFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.lannono.android.utility.DateUtility
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.java_websocket.client.WebSocketClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Greets, chats and the service, with other users of the server on the other side. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MessagesTest : AppTest() {
    /**
     * This is the current user's stored sign-in; its accountId is where the other users' greets
     * are sent.
     */
    private fun me() = AppDatabase.instance.authDao().getAuth(0)!!

    /**
     * last() takes the most recently added fragment when several of the type are attached.
     */
    private inline fun <reified T : Fragment> page(activity: MainActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Selects a tab once the screen has laid out, and lets the page show. */
    private fun select(tabs: QMUITabSegment, index: Int) {
        later()
        tabs.selectTab(index)
        later()
    }

    /** Opens the 消息 tab, then, once a greet has arrived, its 招呼 tab with [count] greets. */
    private fun greets(activity: MainActivity, count: Int): GreetsPageFragment {
        // Tab 0 of the main tabs is 消息 and tab 1 of the messages page is 招呼. Waiting for its red
        // point ensures a greet reached the service before the list is read.
        select((shown(activity) as MainFragment).mTabSegment, 0)
        val messages = page<MessagesFragment>(activity)
        waitUntil("greet red point") { messages.mTabSegment.getTab(1).isRedPointShowing }
        select(messages.mTabSegment, 1)
        val greets = page<GreetsPageFragment>(activity)
        // The count is waited for because the list fills asynchronously after the tab is shown.
        waitUntil("greets") { greets.mAdapter.itemCount == count }
        return greets
    }

    /**
     * The server's greet action is called as the other user, with the current user's account id as
     * recipient.
     */
    private fun OtherUser.greet(text: String) = call("message/greet", "to" to me().accountId, "text" to text)

    /**
     * A chat frame is the account-chat: prefix plus a JSON Message. A fresh UUID keeps every
     * message distinct, and time defaults to now so callers can backdate messages to order chats.
     */
    private fun OtherUser.say(chatId: Int, content: String, time: Int = DateUtility.currentTimestamp) = send("account-chat:" +
        Gson().toJson(Message(UUID.randomUUID().toString(), 0, chatId, "chat", "", accountId, "", "", "text", content, time, 0)))

    /**
     * Blocks for up to ten seconds on the next frame the other user's socket received, then strips
     * the chat: prefix before parsing it as a Message.
     */
    private fun OtherUser.received() = Gson().fromJson(frames.poll(10, TimeUnit.SECONDS).removePrefix("chat:"), Message::class.java)

    /** A frame handed to the service as its socket hands them on. */
    private fun frame(text: String) = AppService.instance.InnerClient(URI("ws://127.0.0.1/")).onMessage(text)

    /**
     * The service's static client field is read by reflection so its open or closed state can be
     * checked.
     */
    private fun socket() = AppService::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as WebSocketClient

    @Test
    fun a_aGreetPutsRedPointsOnTheMessagesTabAndItsGreetsTabAndLeavesThemSelectedWhenOpen() {
        val activity = launchSignedIn("13800000001")
        val main = shown(activity) as MainFragment
        OtherUser("13900000001").greet("你好")
        waitUntil("red point on 消息") { main.mTabSegment.getTab(0).isRedPointShowing }
        select(main.mTabSegment, 0)
        assertEquals(0, main.mViewPager.currentItem)
        val messages = page<MessagesFragment>(activity).mTabSegment
        assertTrue(messages.getTab(1).isRedPointShowing)
        select(messages, 1)
        // Greet broadcasts are counted before the second greet, so a rise in the count proves it
        // was delivered while both tabs were already selected.
        val before = broadcasts("com.lannono.notification_greet")
        OtherUser("13900000002").greet("在吗")
        waitUntil("the second greet") { broadcasts("com.lannono.notification_greet") > before }
        later()
        // The red point from that second greet must not have redrawn either open tab as
        // unselected.
        assertTrue(drawnSelected(main.mTabSegment, 0) && drawnSelected(messages, 1))
    }

    @Test
    fun b_aGreetOpensItsChatWhoseReplyReachesTheGreeter() {
        val activity = launchSignedIn("13800000002")
        // Only b opens a socket, so only b can receive the reply frame.
        val b = OtherUser("13900000002").apply { connect() }
        b.greet("你好")
        OtherUser("13900000003").greet("在吗")
        val greets = greets(activity, 2)
        // Row 1 holds b's earlier greet and row 0 the later one from the third user, as the
        // contents checked below confirm.
        click(row(greets.mRecyclerView, 1))
        val chat = shown(activity) as ChatFragment
        assertEquals(listOf("你好"), chat.mAdapter.items.map { it.content })
        type(chat.mInput, "你好呀")
        click(chat.mSendBtn)
        val reply = b.received()
        // The greet's id serves as the chat id of the reply that reaches b.
        assertEquals(greets.mAdapter.items[1].greetId to "你好呀", reply.chatId to reply.content)
        click(chat.mBackBtn)
        click(row(greets.mRecyclerView, 0))
        val second = shown(activity) as ChatFragment
        assertEquals(listOf("在吗"), second.mAdapter.items.map { it.content })
        // After opening two chats in turn, only one chat message receiver stays registered.
        assertEquals(1, receivers("com.lannono.chat_message_receiver"))
        // The stored chat holds the greet followed by the reply, in that order.
        assertEquals(listOf("你好", "你好呀"), MessagesModel().getChatMessageList(reply.chatId, "chat").map { it.content })
        click(second.mBackBtn)
        // Tapping the avatar inside a greet row opens the sender's profile instead of the chat.
        click(row(greets.mRecyclerView, 0).findViewById(R.id.greet_from_avatar))
        assertTrue(shown(activity) is ProfileFragment)
    }

    @Test
    fun c_chatsMarkTheMessagesTabAndListNewestFirstWithBriefAndUnreadUntilRead() {
        val activity = launchSignedIn("13800000003")
        val main = shown(activity) as MainFragment
        val b = OtherUser("13900000004").apply { connect() }
        val c = OtherUser("13900000005").apply { connect() }
        b.greet("你好")
        c.greet("在吗")
        val greets = greets(activity, 2).mAdapter.items
        // Moving to tab 1 takes the user off 消息, so the arriving chats must raise its red point.
        select(main.mTabSegment, 1)
        val now = DateUtility.currentTimestamp
        // The messages are 30 seconds apart: c's is oldest, and b's two are newer. So b's chat
        // lists first with 2 unread and c's second with 1.
        c.say(greets[0].greetId, "早", now - 60)
        b.say(greets[1].greetId, "在吗", now - 30)
        b.say(greets[1].greetId, "看到了吗", now)
        waitUntil("red point on 消息") { main.mTabSegment.getTab(0).isRedPointShowing }
        select(main.mTabSegment, 0)
        select(page<MessagesFragment>(activity).mTabSegment, 0)
        val chats = page<ChatsPageFragment>(activity)
        waitUntil("two chats") { chats.mAdapter.items.map { it.unread } == listOf(2, 1) }
        val first = row(chats.mRecyclerView, 0)
        // The brief shows the latest message of the chat.
        assertEquals("看到了吗", first.findViewById<TextView>(R.id.chat_brief).text)
        assertEquals("2", first.findViewById<TextView>(R.id.chat_unread).text)
        click(first)
        val chat = shown(activity) as ChatFragment
        assertEquals(listOf("在吗", "看到了吗"), chat.mAdapter.items.map { it.content })
        click(chat.mBackBtn)
        // Opening the chat marks it read, so its unread badge is hidden after coming back.
        assertEquals(View.GONE, row(chats.mRecyclerView, 0).findViewById<TextView>(R.id.chat_unread).visibility)
    }

    @Test
    fun d_aChatShowsWhatItSendsAndWhatArrivesForItAtOnceButIsNotReloadedForOthers() {
        val activity = launchSignedIn("13800000004")
        val b = OtherUser("13900000006").apply { connect() }
        val c = OtherUser("13900000007").apply { connect() }
        b.greet("你好")
        c.greet("在吗")
        val greets = greets(activity, 2)
        click(row(greets.mRecyclerView, 1))
        val chat = shown(activity) as ChatFragment
        type(chat.mInput, "你好呀")
        click(chat.mSendBtn)
        // A sent message is appended to the shown list and the input cleared at once, with no wait
        // for the server.
        assertEquals(listOf("你好", "你好呀"), chat.mAdapter.items.map { it.content })
        assertEquals("", chat.mInput.text.toString())
        // The list object is kept so assertSame can show that a message for c's chat leaves this
        // chat's list untouched, not reloaded.
        val shownList = chat.mAdapter.items
        c.say(greets.mAdapter.items[0].greetId, "在吗?")
        waitUntil("the other chat") { MessagesModel().getLocalChat(greets.mAdapter.items[0].greetId, "chat") != null }
        idle()
        assertSame(shownList, chat.mAdapter.items)
        // b answers in the chat id taken from the reply it received, and that answer must appear
        // in the open chat.
        b.say(b.received().chatId, "好久不见")
        waitUntil("the answer") { chat.mAdapter.items.last().content == "好久不见" }
    }

    @Test
    fun e_reportingFromTheChatMenuShowsTheToastAndTheChatComesBackWhenTheSystemRecreatesTheScreen() {
        val activity = launchSignedIn("13800000005")
        OtherUser("13900000008").greet("你好")
        click(row(greets(activity, 1).mRecyclerView, 0))
        click((shown(activity) as ChatFragment).mMoreBtn)
        val found = ArrayList<View>()
        // The report entry is found by its text in the latest popup, and its parent is the view
        // that is clicked.
        shadowOf(activity.application).latestPopupWindow.contentView.findViewsWithText(found, "举报", View.FIND_VIEWS_WITH_TEXT)
        click(found.single().parent as View)
        waitUntil("toast") { toast() == "举报成功，感谢您为社区做的贡献！" }
        // recreate() rebuilds the activity as the system does, and the chat fragment must come
        // back with its message.
        controller.recreate()
        idle()
        assertEquals(listOf("你好"), (shown(controller.get()) as ChatFragment).mAdapter.items.map { it.content })
    }

    @Test
    fun f_theServiceAddsUpNotificationCountsButTakesTheBadgeAsSent() {
        launchSignedIn("13800000006")
        // The same frame is handled twice: greet counts add up to 1 + 1 = 2, while badge takes the
        // sent 5 each time.
        repeat(2) {
            frame("notification:[{\"notificationKey\":\"greet\",\"notificationValue\":1},{\"notificationKey\":\"badge\",\"notificationValue\":5}]")
        }
        val notifications = AppDatabase.instance.notificationDao()
        assertEquals(2 to 5, notifications.getNotification("greet")!!.notificationValue to notifications.getNotification("badge")!!.notificationValue)
    }

    @Test
    fun g_aChatKeepsItsFirstThreeSendersAvatarsAndEachMessageRaisesTheBadge() {
        val activity = launchSignedIn("13800000007")
        // Five group messages reach chat 1 with avatars a, b, a, c, d. The second a takes no new
        // slot, and d arrives after all three are filled, which leaves a, b, c.
        listOf("a", "b", "a", "c", "d").forEachIndexed { i, avatar ->
            frame("chat:" + Gson().toJson(Message("m$i", i, 1, "group", "群", i + 1, "", avatar, "text", "$i", i, 0)))
        }
        val chat = MessagesModel().getLocalChat(1, "group")!!
        assertEquals(listOf("a", "b", "c"), listOf(chat.avatar1, chat.avatar2, chat.avatar3))
        // Each message raises the badge by one, so the badge broadcasts carry badgeCount 1 through
        // 5.
        assertEquals(listOf(1, 2, 3, 4, 5), shadowOf(activity).broadcastIntents
            .filter { it.action == "com.lannono.notification_badge" }.map { it.getIntExtra("badgeCount", 0) })
    }

    @Test
    fun z_aSendWhileTheServerIsDownKeepsTheTextAndTheServiceReconnectsWhenItIsBack() {
        val activity = launchSignedIn("13800000008")
        val b = OtherUser("13900000009")
        b.greet("你好")
        val greets = greets(activity, 1)
        click(row(greets.mRecyclerView, 0))
        val chat = shown(activity) as ChatFragment
        // The server is stopped and the socket closed before sending, so the send fails and the
        // typed text stays in the input.
        server.stop()
        waitUntil("socket closed") { socket().isClosed }
        type(chat.mInput, "还在吗")
        click(chat.mSendBtn)
        assertEquals("还在吗", chat.mInput.text.toString())
        server.start()
        b.connect()
        b.say(greets.mAdapter.items[0].greetId, "在")
        // The service is started again the way the system would, and the message b sent after the
        // restart is expected to reach the open chat.
        val service = Robolectric.buildService(AppService::class.java).create().startCommand(0, 1).get()
        waitUntil("the message after reconnecting") { chat.mAdapter.items.last().content == "在" }
        // The restarted service must leave an alarm scheduled.
        assertNotNull(shadowOf(service.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
