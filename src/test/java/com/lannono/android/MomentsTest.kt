/*
 * Walks the moments features from a signed-in user's side. It covers the feed and its paging,
 * likes in the feed and the detail, remarks and reports. It also covers publishing text and image
 * moments, and the interactions page with its red point. Feed pages hold three moments here, so
 * counts of 3 and 6 mark the first page and one appended page. Image URLs are read from the
 * strings of the Fresco controllers and Glide tags. Pulls are run by calling the pull layout's
 * private action methods through reflection.
 */
package com.lannono.android

import android.Manifest
import android.os.Environment
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.data.MomentsModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.home.HomeFragment
import com.lannono.android.ui.moment_creation.CreateMomentFragment
import com.lannono.android.ui.moment_detail.MomentDetailFragment
import com.lannono.android.ui.moments.InteractionsPageFragment
import com.lannono.android.ui.moments.MomentsFragment
import com.lannono.android.ui.moments.MomentsPageFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** The moments feed, likes, the detail, remarks, reports, creating a moment with images, interactions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MomentsTest : AppTest() {
    /**
     * single() also asserts that exactly one feed page is attached.
     */
    private fun feed(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MomentsPageFragment>().single()

    /** Runs the pull layout's action for [edge] as a finished pull does. */
    private fun pull(layout: QMUIPullLayout, edge: Int) {
        // getPullAction finds the action configured for the edge, and onActionTriggered runs it as
        // a released pull would, with no touch events. Both are private, hence reflection; idle()
        // lets the triggered loading post its work.
        val action = QMUIPullLayout::class.java.getDeclaredMethod("getPullAction", Int::class.java)
            .apply { isAccessible = true }.invoke(layout, edge)
        QMUIPullLayout::class.java.getDeclaredMethod("onActionTriggered", action.javaClass)
            .apply { isAccessible = true }.invoke(layout, action)
        idle()
    }

    /** The row of the feed at [position], or of the first moment whose text is [text]. */
    private fun row(page: MomentsPageFragment, text: String? = null, position: Int = page.mAdapter.items.indexOfFirst { it.text == text }): View {
        // When only text is given, the position is looked up among the adapter's items, so the row
        // follows its moment even if the feed order changes.
        return row(page.mRecyclerView, position)
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The URLs of the Fresco images in an image area. */
    private fun draweeUrls(area: ViewGroup) = (0 until area.childCount).map {
        // The URI is taken from the controller's string form: the text after uri= up to the next
        // comma.
        Regex("uri=([^,]+)").find((area.getChildAt(it) as SimpleDraweeView).controller.toString())!!.groupValues[1]
    }

    /** The URLs of the Glide images in an image area. */
    private fun glideUrls(area: ViewGroup) = (0 until area.childCount).map {
        // Glide keeps its request under glide_custom_view_target_tag, and the request's string
        // carries the loaded URL after model=.
        Regex("model=([^,]+)").find(area.getChildAt(it).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString())!!.groupValues[1]
    }

    /**
     * This is the resource id the heart drawable was created from, compared with ic_like_red or
     * ic_like_border_grey.
     */
    private fun heart(button: ImageView) = shadowOf(button.drawable).createdFromResId

    private fun openDetail(activity: MainActivity, row: View): MomentDetailFragment {
        click(row)
        val detail = shown(activity) as MomentDetailFragment
        // The detail fills in its moment after opening, so non-empty content means the moment has
        // arrived.
        waitUntil("detail") { detail.mContent.text.isNotEmpty() }
        return detail
    }

    @Test
    fun a_theFeedShowsTheMomentsAndPullingRefreshesAndAppends() {
        val page = feed(launchSignedIn("13400000001"))
        waitUntil("feed") { page.mAdapter.itemCount == 3 }
        val first = row(page, "今天去西湖走了一圈，天气真好。")
        assertEquals("林小雨", text(first, R.id.moment_username))
        // This moment shows 2 likes and 1 remark, and its two cover images are served from the
        // test server's HTTP port.
        assertEquals("2", text(first, R.id.moment_likes))
        assertEquals("1", text(first, R.id.moment_remarks))
        assertEquals(listOf("cover/1.png", "cover/2.png").map { "http://127.0.0.1:${server.httpPort}/$it" },
            draweeUrls(first.findViewById(R.id.moment_image_area)))
        // A moment with no remarks shows the word 评论 in place of a count.
        assertEquals("评论", text(row(page, "周六下午有人一起打羽毛球吗？"), R.id.moment_remarks))
        // A bottom pull appends the next page (3 to 6 items), and a top pull reloads from the
        // start (back to 3).
        pull(page.mPullLayout, QMUIPullLayout.PULL_EDGE_BOTTOM)
        waitUntil("more") { page.mAdapter.itemCount == 6 }
        pull(page.mPullLayout, QMUIPullLayout.PULL_EDGE_TOP)
        waitUntil("refresh") { page.mAdapter.itemCount == 3 }
    }

    @Test
    fun b_likingAMomentCountsItAndLikingItAgainGivesTheToast() {
        val page = feed(launchSignedIn("13400000002"))
        waitUntil("feed") { page.mAdapter.itemCount == 3 }
        val book = "新买的书到了，周末就在家看书。"
        click(row(page, book).findViewById(R.id.moment_like_button))
        waitUntil("like") { text(row(page, book), R.id.moment_likes) == "1" }
        // The heart has turned red along with the count going to 1.
        assertEquals(R.drawable.ic_like_red, heart(row(page, book).findViewById(R.id.moment_like_button)))
        click(row(page, book).findViewById(R.id.moment_like_button))
        // The toast is checked with no wait, so the refusal comes from the liked state already
        // shown, not from a server round trip.
        assertEquals("你已经赞过了！", toast())
    }

    @Test
    fun b_theServerRefusesASecondLikeOfACopyLoadedBeforeTheFirst() {
        val page = feed(launchSignedIn("13400000003"))
        waitUntil("feed") { page.mAdapter.itemCount == 3 }
        pull(page.mPullLayout, QMUIPullLayout.PULL_EDGE_BOTTOM)
        waitUntil("more") { page.mAdapter.itemCount == 6 }
        // After paging, row 3 is another copy of row 0's moment, loaded before the like. Liking
        // row 0 marks only that copy, so the like on row 3 goes to the server, which refuses it.
        click(row(page, position = 0).findViewById(R.id.moment_like_button))
        waitUntil("like") { page.mAdapter.items[0].liked == 1 }
        // Toasts are cleared so the toast awaited next can only come from the second like.
        ShadowToast.reset()
        click(row(page, position = 3).findViewById(R.id.moment_like_button))
        waitUntil("toast") { toast() == "你已经赞过了！" }
        assertEquals(0, page.mAdapter.items[3].liked)
    }

    @Test
    fun c_theDetailShowsTheMomentWithItsRemarksAndLikingItThereChangesCountAndHeart() {
        val activity = launchSignedIn("13400000004")
        val page = feed(activity)
        waitUntil("feed") { page.mAdapter.itemCount == 3 }
        val detail = openDetail(activity, row(page, "今天去西湖走了一圈，天气真好。"))
        assertEquals("林小雨", detail.mName.text.toString())
        assertEquals(listOf("cover/1.png", "cover/2.png").map { "http://127.0.0.1:${server.httpPort}/$it" }, glideUrls(detail.mImageArea))
        // Remarks load separately from the moment, hence a second wait after the detail has
        // opened.
        waitUntil("remarks") { detail.mRemarksAdapter.itemCount == 1 }
        assertEquals("好美！下次带上我。", detail.mRemarksAdapter.items[0].text)
        assertEquals(R.drawable.ic_like_border_grey, heart(detail.mLikeBtn))
        click(detail.mLikeBtn)
        // Liking in the detail takes the count from 2 to 3 and turns the heart red.
        waitUntil("like") { detail.mLikes.text == "3" }
        assertEquals(R.drawable.ic_like_red, heart(detail.mLikeBtn))
        click(detail.mAvatar)
        assertTrue(shown(activity) is ProfileFragment)
    }

    @Test
    fun d_aRemarkAppearsAfterTheReloadAndNamesTheAuthorAndAnEmptyOneGivesTheToast() {
        val activity = launchSignedIn("13400000005")
        val page = feed(activity)
        waitUntil("feed") { page.mAdapter.itemCount == 3 }
        val detail = openDetail(activity, row(page, "周六下午有人一起打羽毛球吗？"))
        click(detail.mSendBtn)
        // An empty remark is refused at once with a toast, before any request is made.
        assertEquals("评论不能为空!", toast())
        type(detail.mInputText, "我去！")
        click(detail.mSendBtn)
        // The new remark shows only after the remarks reload. toName is expected to be the
        // moment's author, the count goes to 1, and the input is cleared.
        waitUntil("remark") { detail.mRemarksAdapter.itemCount == 1 }
        assertEquals("我去！", detail.mRemarksAdapter.items[0].text)
        assertEquals("陈一鸣", detail.mRemarksAdapter.items[0].toName)
        assertEquals("1", detail.mRemarks.text.toString())
        assertEquals("", detail.mInputText.text.toString())
    }

    @Test
    fun e_reportingFromTheMoreMenuGivesTheToast() {
        val activity = launchSignedIn("13400000006")
        val page = feed(activity)
        waitUntil("feed") { page.mAdapter.itemCount == 3 }
        val detail = openDetail(activity, row(page, position = 0))
        click(detail.mMoreBtn)
        val found = ArrayList<View>()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewsWithText(found, "举报", View.FIND_VIEWS_WITH_TEXT)
        var action = found.single()
        // The click listener may sit on an ancestor of the text view, so the walk goes up until it
        // finds a view that has one.
        while (!action.hasOnClickListeners()) action = action.parent as View
        click(action)
        waitUntil("report") { toast() == "举报成功，感谢您为社区做的贡献！" }
    }

    private fun momentsTab(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MomentsFragment>().single()

    @Test
    fun f_cancelClosesTheNewMomentAndATextOnlyOneIsPublishedToTheFeed() {
        val activity = launchSignedIn("13400000007")
        click(momentsTab(activity).mCreateBtn)
        // Cancel goes back to the main tabs and publishes nothing.
        click((shown(activity) as CreateMomentFragment).mCancelBtn)
        assertTrue(shown(activity) is MainFragment)
        click(momentsTab(activity).mCreateBtn)
        val create = shown(activity) as CreateMomentFragment
        type(create.mContent, "只有文字")
        click(create.mPublishBtn)
        waitUntil("closed") { shown(activity) is MainFragment }
        val page = feed(activity)
        // The new moment shows only after a top pull refreshes the feed, where it comes first.
        pull(page.mPullLayout, QMUIPullLayout.PULL_EDGE_TOP)
        waitUntil("feed") { page.mAdapter.items[0].text == "只有文字" }
        // The expected author name ends in 0007, the last four digits of this test's phone.
        assertEquals("用户0007", text(row(page, position = 0), R.id.moment_username))
    }

    @Test
    fun g_twoPickedImagesArePreviewedUploadedAndShownInTheFeedOnHomeAndInTheDetail() {
        // Two PNGs, 4×4 and 6×6 pixels, are written to the public Pictures folder so the picker
        // has images to offer; their bytes are compared later with what the server serves.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val files = listOf(4, 6).map { size ->
            File(pictures, "$size.png").also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it) }
        }
        val application = RuntimeEnvironment.getApplication()
        // The app was exempted from battery optimisation before (so the main tabs don't ask again), and
        // the normal permission among the four is granted at install.
        shadowOf(application.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(application.packageName, true)
        shadowOf(application).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        val activity = launchSignedIn("13400000008")
        click(momentsTab(activity).mCreateBtn)
        val create = shown(activity) as CreateMomentFragment
        click(create.mAddImageBtn)
        // The permission request raised by the add button is granted in the shadow and answered
        // with all results 0 (granted), as after the user agrees.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        idle()
        // Both pictures are listed, and tapping the second opens a preview dialog that is then
        // dismissed.
        assertEquals(2, create.mRecyclerView.adapter!!.itemCount)
        click(create.mRecyclerView.getChildAt(1))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        type(create.mContent, "两张图")
        click(create.mPublishBtn)
        waitUntil("closed") { shown(activity) is MainFragment }
        val page = feed(activity)
        pull(page.mPullLayout, QMUIPullLayout.PULL_EDGE_TOP)
        waitUntil("feed") { page.mAdapter.items[0].text == "两张图" }
        val urls = draweeUrls(row(page, position = 0).findViewById(R.id.moment_image_area))
        // The two images are compared as sets of byte lists, so their order does not matter.
        assertEquals(files.map { it.readBytes().toList() }.toSet(), urls.map { URL(it).readBytes().toList() }.toSet())
        val detail = openDetail(activity, row(page, position = 0))
        // The detail uses Glide and must load the same URLs the feed's Fresco views received.
        assertEquals(urls, glideUrls(detail.mImageArea))
        click(detail.mBackBtn)
        (shown(activity) as MainFragment).mTabSegment.selectTab(3)
        // Tab 3 is the home page, which lists only this user's moment. The later() calls let it
        // lay out before and after its list loads.
        later()
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        waitUntil("home") { home.mRecyclerView.adapter!!.itemCount == 1 }
        later()
        assertEquals(urls, draweeUrls(home.mRecyclerView.getChildAt(0).findViewById(R.id.moment_image_area)))
    }

    @Test
    fun h_othersLikesAndRemarksOnMyMomentShowUnderInteractionsWhoseRedPointGoesWhenOpenedAndLeavesItSelected() {
        val activity = launchSignedIn("13400000009")
        val auth = AppDatabase.instance.authDao().getAuth(0)!!
        val model = MomentsModel()
        var answer = -1
        // The moment is created through the model instead of the screen, and the callback value 0
        // is taken as success.
        model.doCreateMomentRequest(auth.phone, auth.token, auth.accountId, "我的动态", arrayListOf()) { answer = it }
        waitUntil("created") { answer == 0 }
        val other = OtherUser("13900000009")
        // The other user finds the new moment's id by its text in the recommend list.
        val mine = other.call("moment/recommend")["moments"].asJsonArray.map { it.asJsonObject }
            .first { it["text"].asString == "我的动态" }["momentId"].asInt
        other.call("moment/like", "momentId" to mine)
        other.call("moment/remark", "momentId" to mine, "to" to auth.accountId, "text" to "不错", "image" to "")
        // This like is on moment 2, not on this user's moment, so it must not appear among the
        // interactions below.
        other.call("moment/like", "momentId" to 2)
        answer = -1
        // The user's own like on their moment is not expected either, since the list later holds
        // only the other user's two entries.
        model.doLikeMomentRequest(auth.phone, auth.token, auth.accountId, mine) { answer = it }
        waitUntil("own like") { answer == 0 }
        waitUntil("red point") { momentsTab(activity).mTabSegment.getTab(1).isRedPointShowing }
        // A fresh launch must restore the red point from the stored interaction count.
        val again = launch()
        val tabs = momentsTab(again).mTabSegment
        assertTrue(tabs.getTab(1).isRedPointShowing)
        // Opening the interactions tab clears the point and resets the stored count to 0.
        tabs.selectTab(1)
        later()
        assertFalse(tabs.getTab(1).isRedPointShowing)
        assertEquals(0, AppDatabase.instance.notificationDao().getNotification("interaction")!!.notificationValue)
        val list = again.supportFragmentManager.fragments.filterIsInstance<InteractionsPageFragment>().single()
        waitUntil("interactions") { list.mAdapter.itemCount == 2 }
        assertEquals(setOf("赞了你的动态", "不错"), list.mAdapter.items.map { it.text }.toSet())
        assertTrue(list.mAdapter.items.all { it.momentId == mine && it.from == other.accountId })
        // A further remark arrives while the tab is open. It is detected through its broadcast,
        // and the tab must stay drawn selected.
        val before = broadcasts("com.lannono.notification_interaction")
        other.call("moment/remark", "momentId" to mine, "to" to auth.accountId, "text" to "再看", "image" to "")
        waitUntil("the next interaction") { broadcasts("com.lannono.notification_interaction") > before }
        later()
        assertTrue(drawnSelected(tabs, 1))
        // Every interaction is on the user's moment, so the first row opens its detail.
        assertEquals("我的动态", openDetail(again, list.mRecyclerView.getChildAt(0)).mContent.text.toString())
    }

    @Test
    fun i_goingRoundTheMainTabsLeavesOneReceiverForEachRedPoint() {
        val main = shown(launchSignedIn("13400000010")) as MainFragment
        // Tabs 0 and 1 are each shown twice, so the receiver counts show that revisiting a page
        // does not register its receivers again.
        for (tab in listOf(0, 2, 3, 1, 0)) {
            main.mTabSegment.selectTab(tab)
            later()
        }
        assertEquals(1, receivers("com.lannono.notification_interaction"))
        // The main tabs' own and the messages page's
        assertEquals(2, receivers("com.lannono.notification_greet"))
    }
}
