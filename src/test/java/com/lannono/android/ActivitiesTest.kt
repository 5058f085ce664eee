/*
 * Drives the activities screens through Robolectric against the in-process server: the list, an
 * activity's detail, remarks, the join form and the notices tab. The tests run in name order and
 * share the server's state, so later ones rely on earlier ones; g, for example, looks for the
 * application that f made with join. The helpers here open the tab, the list and a detail, running
 * the main looper until the server's answers are bound.
 */
package com.lannono.android

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.NotificationEntity
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.activities.ActivitiesFragment
import com.lannono.android.ui.activities.ActivitiesPageFragment
import com.lannono.android.ui.activities.NoticesPageFragment
import com.lannono.android.ui.activity_detail.ActivityDetailFragment
import com.lannono.android.ui.activity_detail.JoinActivityFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The activities list, the detail and its join button, remarks, joining and the notices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ActivitiesTest : AppTest() {
    /**
     * first() throws NoSuchElementException when the manager holds no fragment of type T.
     */
    private inline fun <reified T : Fragment> page(activity: MainActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().first()

    /** Opens the main 活动 tab. */
    private fun activitiesTab(activity: MainActivity): QMUITabSegment {
        (shown(activity) as MainFragment).mTabSegment.selectTab(2)
        // Index 2 is the 活动 tab. The extra second of looper time lets its page appear before the
        // lookup below.
        later()
        return page<ActivitiesFragment>(activity).mTabSegment
    }

    /** Signs in and opens the 活动 tab, whose list holds the seeded open activity 1 and ended activity 2. */
    private fun openActivities(phone: String): Pair<MainActivity, ActivitiesPageFragment> {
        val activity = launchSignedIn(phone)
        activitiesTab(activity)
        val list = page<ActivitiesPageFragment>(activity)
        // Ready once both seeded activities are bound; position 0 is the open one and 1 the ended
        // one.
        waitUntil("activities") { list.mAdapter.itemCount == 2 }
        return activity to list
    }

    private fun openDetail(activity: MainActivity, list: ActivitiesPageFragment, position: Int): ActivityDetailFragment {
        click(row(list.mRecyclerView, position))
        val detail = shown(activity) as ActivityDetailFragment
        // An empty title means the detail's request has not come back yet.
        waitUntil("detail") { detail.mTitle.text.isNotEmpty() }
        return detail
    }

    private fun back(activity: MainActivity) {
        // Pops one screen, then runs the looper so the previous screen is showing before the next
        // step.
        activity.supportFragmentManager.popBackStack()
        idle()
    }

    /**
     * Applies to activity 1 as another client would. The ID-card number is ID followed by the
     * phone, which test f reads back from a notice row.
     */
    private fun join(phone: String, idname: String) = OtherUser(phone).call("activity/join", "activityId" to 1,
        "idname" to idname, "idcard" to "ID$phone", "idphone" to phone)

    @Test
    fun a_theListRefreshesARowOpensItsDetailAndTheOwnersAvatarTheProfile() {
        val (activity, list) = openActivities("13800000001")
        val before = list.mAdapter.items
        list.onRefreshData()
        // Refresh counts as done once the adapter holds a different list object, compared by
        // identity, since the contents may be the same.
        waitUntil("refresh") { list.mAdapter.items !== before }
        assertEquals("周末羽毛球约战", row(list.mRecyclerView, 0).findViewById<TextView>(R.id.activity_title).text)
        assertEquals("周末羽毛球约战", openDetail(activity, list, 0).mTitle.text)
        back(activity)
        // The owner's avatar in a row opens that owner's profile rather than the detail.
        click(row(list.mRecyclerView, 0).findViewById(R.id.activity_owner_avatar))
        val profile = shown(activity) as ProfileFragment
        waitUntil("profile") { profile.mUsernameText.text == "陈一鸣" }
    }

    /** joined is the caller's own: another user's application leaves 加入; an ended activity (time 0) shows 已结束. */
    @Test
    fun b_theDetailShowsTheActivityAndTheCallersJoinStateAndComesBackWhenTheSystemRecreatesTheScreen() {
        join("13800000021", "张三")
        val (activity, list) = openActivities("13800000002")
        var detail = openDetail(activity, list, 0)
        assertEquals("市体育馆3号场", detail.mPlace.text)
        assertEquals(1, detail.mRemarksAdapter.itemCount)
        assertEquals("加入", detail.mJoinBtn.text)
        assertTrue(detail.mJoinBtn.isEnabled)
        back(activity)
        detail = openDetail(activity, list, 1)
        assertEquals("已结束", detail.mJoinBtn.text)
        assertFalse(detail.mJoinBtn.isEnabled)
        // Recreates the activity the way the system does on a configuration change; the restored
        // screen has to show the ended activity again.
        controller.recreate()
        idle()
        val restored = shown(controller.get()) as ActivityDetailFragment
        waitUntil("the same detail again") { restored.mJoinBtn.text == "已结束" }
    }

    @Test
    fun c_aRemarkAppearsAfterReloadAndEmptyTextIsRefused() {
        val (activity, list) = openActivities("13800000003")
        val detail = openDetail(activity, list, 0)
        // Clicked while the input is still empty, to get the refusal first.
        click(detail.mSendBtn)
        assertEquals("评论不能为空!", toast())
        type(detail.mInputText, "算我一个")
        click(detail.mSendBtn)
        waitUntil("remark") { detail.mRemarksAdapter.items.any { it.text == "算我一个" } }
        // The input is cleared once the remark has been sent.
        assertEquals("", detail.mInputText.text.toString())
    }

    @Test
    fun d_joiningWithTheThreeFieldsLeavesTheDetailUnderReview() {
        val (activity, list) = openActivities("13800000004")
        val detail = openDetail(activity, list, 0)
        click(detail.mJoinBtn)
        val join = shown(activity) as JoinActivityFragment
        type(join.mIdnameText, "李四")
        type(join.mIdcardText, "330102199001011234")
        type(join.mIdphoneText, "13800000004")
        click(join.mJoinBtn)
        // Done when the form has popped back to the same detail object and its button reads 审核中.
        waitUntil("under review") { shown(activity) === detail && detail.mJoinBtn.text == "审核中" }
        assertFalse(detail.mJoinBtn.isEnabled)
    }

    /** The same account applying from another client first: the server refuses a second application. */
    @Test
    fun e_aSecondApplicationIsRefusedWithAToast() {
        val (activity, list) = openActivities("13800000005")
        click(openDetail(activity, list, 0).mJoinBtn)
        val join = shown(activity) as JoinActivityFragment
        // The same phone applies from another client while this form is open, so the click below
        // makes the second application.
        join("13800000005", "王五")
        click(join.mJoinBtn)
        waitUntil("refusal") { toast() == "提交失败，请稍后重试!" }
        assertSame(join, shown(activity))
    }

    /** The 通知 red point comes from the key notification, which opening the tab resets (not interaction). */
    @Test
    fun f_noticesShowTheUsersApplicationAndOpenItsDetailAndTheOwnersProfile() {
        join("13800000006", "赵六")
        val activity = launchSignedIn("13800000006")
        val dao = AppDatabase.instance.notificationDao()
        // Both keys start at 1 so the assertions can tell which one opening the tab reset.
        for (key in listOf("notification", "interaction")) {
            dao.insert(NotificationEntity().apply { notificationKey = key; notificationValue = 1 })
        }
        val tabs = activitiesTab(activity)
        assertTrue(tabs.getTab(1).isRedPointShowing)
        tabs.selectTab(1)
        later()
        assertFalse(tabs.getTab(1).isRedPointShowing)
        assertEquals(0, dao.getNotification("notification")!!.notificationValue)
        assertEquals(1, dao.getNotification("interaction")!!.notificationValue)
        val notices = page<NoticesPageFragment>(activity)
        waitUntil("notices") { notices.mAdapter.itemCount == 1 }
        val row = row(notices.mRecyclerView, 0)
        // The row shows the application made by join above: name, ID-card number (ID plus the
        // phone), phone, and the owner's name.
        assertEquals("赵六", row.findViewById<TextView>(R.id.activity_notice_applicantName).text)
        assertEquals("ID13800000006", row.findViewById<TextView>(R.id.activity_notice_applicantId).text)
        assertEquals("13800000006", row.findViewById<TextView>(R.id.activity_notice_applicantPhone).text)
        assertEquals("陈一鸣", row.findViewById<TextView>(R.id.activity_notice_name).text)
        // Tapping the row opens the detail, where this user's application shows as 审核中.
        click(row)
        val detail = shown(activity) as ActivityDetailFragment
        waitUntil("detail") { detail.mJoinBtn.text == "审核中" }
        back(activity)
        click(row.findViewById(R.id.activity_notice_avatar))
        val profile = shown(activity) as ProfileFragment
        waitUntil("profile") { profile.mUsernameText.text == "陈一鸣" }
    }

    @Test
    fun g_theOwnerSeesTheApplicantsToTheirActivity() {
        val activity = launchSignedIn("13900000002")
        // Signs in with another phone and opens the notices tab, where the applicant from test f
        // has to be listed.
        activitiesTab(activity).selectTab(1)
        later()
        val notices = page<NoticesPageFragment>(activity)
        waitUntil("notices") { notices.mAdapter.items.any { it.applicantPhone == "13800000006" } }
        // Searched by phone because the list may also hold applications from earlier tests.
        val row = row(notices.mRecyclerView, notices.mAdapter.items.indexOfFirst { it.applicantPhone == "13800000006" })
        assertEquals("赵六", row.findViewById<TextView>(R.id.activity_notice_applicantName).text)
    }
}
