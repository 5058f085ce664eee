package com.lannono.android

import android.widget.TextView
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.authorize.AnnouncementFragment
import com.lannono.android.ui.authorize.AuthFragment
import com.lannono.android.ui.greet.GreetFragment
import com.lannono.android.ui.home.HomeFragment
import com.lannono.android.ui.moment_creation.CreateMomentFragment
import com.lannono.android.ui.moment_detail.MomentDetailFragment
import com.lannono.android.ui.moments.MomentsPageFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.lannono.android.ui.setting.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A profile, greeting its user, 我, the settings and logging out. */
class PeopleTest : AppTest() {
    /** The profile of the newest moment's author, opened from its avatar in the feed. */
    private fun openProfileFromFeed(activity: MainActivity): ProfileFragment {
        // The server lists the feed newest first, by time and then by higher moment id, so row 0
        // is the moment the test created just before launching.
        val feed = activity.supportFragmentManager.fragments.filterIsInstance<MomentsPageFragment>().first()
        click(row(feed.mRecyclerView, 0).findViewById(R.id.moment_avatar))
        // The cast fails the test at once if the avatar click opened any other screen.
        return shown(activity) as ProfileFragment
    }

    /**
     * The 我 tab is index 3 of MainFragment's tab segment.
     */
    private fun openHome(activity: MainActivity): HomeFragment {
        (shown(activity) as MainFragment).mTabSegment.selectTab(3)
        later()
        // The lookup comes after later(), so that the fragment the tab switch adds is among the
        // activity's fragments.
        return activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    }

    @Test
    fun profileFromAMomentShowsItsAuthorAndMoments() {
        // Another account posts first so its moment tops the feed. A new account gets the name 用户
        // plus the phone's last four digits from the server, so 13600000011 gives 用户0011 below.
        OtherUser("13600000011").call("moment/create", "text" to "新动态", "images" to listOf<String>())
        val activity = launchSignedIn("13600000001")
        val profile = openProfileFromFeed(activity)
        // The profile fills asynchronously, so its list is read only once the author's name shows.
        waitUntil("profile") { profile.mUsernameText.text == "用户0011" }
        assertEquals("新动态", row(profile.mRecyclerView, 0).findViewById<TextView>(R.id.moment_content).text)
        click(row(profile.mRecyclerView, 0))
        assertTrue(shown(activity) is MomentDetailFragment)
    }

    @Test
    fun aGreetSentFromAProfileReachesItsUser() {
        // The receiver is kept so that its greets can be read back from the server at the end.
        val other = OtherUser("13600000012")
        other.call("moment/create", "text" to "新动态", "images" to listOf<String>())
        val activity = launchSignedIn("13600000002")
        val profile = openProfileFromFeed(activity)
        waitUntil("profile") { profile.mUsernameText.text == "用户0012" }
        click(profile.mGreetBtn)
        val greet = shown(activity) as GreetFragment
        type(greet.mGreetText, "你好")
        click(greet.mSendBtn)
        // Success shows as this toast, after which the greet screen has closed back to the
        // profile.
        waitUntil("greet sent") { toast() == "打招呼成功！" }
        assertTrue(shown(activity) is ProfileFragment)
        // received_greets lists greets sent to the caller, newest first, so index 0 is the one
        // just sent.
        val greets = other.call("message/received_greets")["greets"].asJsonArray
        assertEquals("你好", greets[0].asJsonObject["text"].asString)
    }

    @Test
    fun aGreetToOneselfOrWithoutTextIsNotSent() {
        val me = OtherUser("13600000003")
        me.call("moment/create", "text" to "我的动态", "images" to listOf<String>())
        // The author and the signed-in user share a phone, so the profile opened is one's own.
        val activity = launchSignedIn("13600000003")
        val profile = openProfileFromFeed(activity)
        waitUntil("profile") { profile.mUsernameText.text == "用户0003" }
        click(profile.mGreetBtn)
        val greet = shown(activity) as GreetFragment
        click(greet.mSendBtn)
        // Empty text is refused before any request, so the toast is read without waiting.
        assertEquals("招呼不能为空!", toast())
        type(greet.mGreetText, "你好")
        click(greet.mSendBtn)
        // With text, the server refuses a greet whose receiver is the sender, and the screen stays
        // open.
        waitUntil("greet refused") { toast() == "打招呼失败，请稍后重试!" }
        assertTrue(shown(activity) is GreetFragment)
        assertEquals(0, me.call("message/received_greets")["greets"].asJsonArray.size())
    }

    @Test
    fun homeShowsMyHeaderAndMomentsStoresMyAccountOpensItsScreensAndShowsWhatItsPlusPublishes() {
        val me = OtherUser("13600000004")
        me.call("moment/create", "text" to "我的动态", "images" to listOf<String>())
        val activity = launchSignedIn("13600000004")
        // The change is made on the server after sign-in, so the names checked below can only come
        // from the homepage request, not from what sign-in stored.
        me.call("account/setting", "name" to "小明", "saying" to "你好", "avatar" to "avatar/2.png")
        val home = openHome(activity)
        waitUntil("homepage") { home.mUsernameText.text == "小明" }
        assertEquals("你好", home.mSayingText.text)
        // Loading the homepage also writes the account into the Room database.
        assertEquals("小明", AppDatabase.instance.accountDao().getAccount(me.accountId)!!.name)
        click(row(home.mRecyclerView, 0))
        assertTrue(shown(activity) is MomentDetailFragment)
        activity.onBackPressed()
        // Each back press is let settle before the next button on home is clicked.
        idle()
        click(home.mSettingBtn)
        assertTrue(shown(activity) is SettingFragment)
        activity.onBackPressed()
        idle()
        click(home.mCreateBtn)
        val create = shown(activity) as CreateMomentFragment
        type(create.mContent, "又一条")
        click(create.mPublishBtn)
        // One seeded moment plus the one just published makes two rows, shown without reopening 我.
        waitUntil("the new moment on 我") { home.mRecyclerView.adapter!!.itemCount == 2 }
    }

    @Test
    fun settingsSavedWithAChosenAvatarShowOnHome() {
        val activity = launchSignedIn("13600000005")
        val home = openHome(activity)
        waitUntil("homepage") { home.mUsernameText.text == "用户0005" }
        click(home.mSettingBtn)
        val setting = shown(activity) as SettingFragment
        assertEquals("用户0005", setting.mUsernameText.text.toString())
        val grid = setting.mAvatarGrid
        // The grid fills asynchronously, and index 2 needs at least three cells.
        waitUntil("avatars") { grid.childCount > 2 }
        // The third avatar (index 2) is expected to be saved as avatar/3.png, which the home
        // avatar's controller names below.
        click(grid.getChildAt(2).findViewById(R.id.avatar_image))
        type(setting.mUsernameText, "小红")
        type(setting.mSayingText, "爱画画")
        click(setting.mSaveBtn)
        waitUntil("saved") { toast() == "保存成功！" }
        // Back on home, the new name and saying must show from a reload.
        click(setting.mBackBtn)
        waitUntil("homepage again") { home.mUsernameText.text == "小红" }
        assertEquals("爱画画", home.mSayingText.text)
        assertTrue(home.mAvatarImage.controller.toString().contains("avatar/3.png"))
    }

    @Test
    fun settingsSavedWithAWrongTokenChangeNothingLocally() {
        val activity = launchSignedIn("13600000006")
        // Auth row 0 holds the signed-in session. With its token overwritten, the server's check
        // of phone, token and account id fails, so the save is refused.
        val auth = AppDatabase.instance.authDao().getAuth(0)!!
        auth.token = "wrong"
        AppDatabase.instance.authDao().update(auth)
        click(openHome(activity).mSettingBtn)
        val setting = shown(activity) as SettingFragment
        type(setting.mUsernameText, "小刚")
        click(setting.mSaveBtn)
        waitUntil("refused") { toast() == "保存失败，请稍后重试!" }
        // The refused save leaves the Room account with the server's default name.
        assertEquals("用户0006", AppDatabase.instance.accountDao().getAccount(auth.accountId)!!.name)
    }

    @Test
    fun settingsShowTheDocumentsAndLoggingOutShowsTheLoginScreenNowAndAtTheNextLaunch() {
        val activity = launchSignedIn("13600000007")
        click(openHome(activity).mSettingBtn)
        val setting = shown(activity) as SettingFragment
        // Both buttons open AnnouncementFragment, which differs only in the page its WebView loads
        // last.
        for ((button, document) in listOf(setting.mAgreementBtn to "agreement.html", setting.mPrivacyBtn to "privacy.html")) {
            click(button)
            val announcement = shown(activity) as AnnouncementFragment
            assertTrue(shadowOf(announcement.mWebView).lastLoadedUrl.endsWith("document/$document"))
            click(announcement.mBackBtn)
        }
        click(setting.mLogoutBtn)
        assertTrue(shown(activity) is AuthFragment)
        // Logout leaves no receiver for the badge broadcast and deletes auth row 0.
        assertEquals(0, receivers("com.lannono.notification_badge"))
        assertNull(AppDatabase.instance.authDao().getAuth(0))
        // A fresh launch, with no auth row stored, also starts at the login screen.
        assertTrue(shown(launch()) is AuthFragment)
    }
}
