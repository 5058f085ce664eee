package com.lannono.android.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import butterknife.BindView
import butterknife.ButterKnife

import com.lannono.android.R
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.AuthEntity
import com.lannono.android.data.database.NotificationEntity
import com.lannono.android.service.AppService
import com.lannono.android.ui.activities.ActivitiesFragment
import com.lannono.android.ui.home.HomeFragment
import com.lannono.android.ui.messages.MessagesFragment
import com.lannono.android.ui.moments.MomentsFragment
import com.lannono.android.utility.NotificationUtility
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

class MainFragment: QMUIFragment() {

    @BindView(R.id.tabs) lateinit var mTabSegment : QMUITabSegment
    @BindView(R.id.pager) lateinit var mViewPager : ViewPager2
    private lateinit var mFragments : List<Fragment>
    private lateinit var mAdapter : InnerAdapter
    private val mReceivers = ArrayList<BroadcastReceiver>()

    override fun onDestroyView() {
        Log.i("main fragment", "destroy view")
        // The receivers registered with this view go with it.
        mReceivers.forEach { activity!!.unregisterReceiver(it) }
        mReceivers.clear()
        super.onDestroyView()
    }

    private fun iconDrawable(id: Int): Drawable {
        return ContextCompat.getDrawable(context!!, id)!!
    }

    override fun onCreateView(): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.fragment_main, null)
        ButterKnife.bind(this, view)
        registerChatUpdate()
        registerNotificationUpdate()
        registerNotificationBadge()
        val db = AppDatabase.getInstance()
        // Throws if no auth row with key 0 exists. The phone is handed to the database and service
        // before initPagers, so the pages are only created after both are prepared.
        val auth:AuthEntity = db.authDao().getAuth(0)!!
        Log.i("MainFragment", "create view, phone:" + auth.phone)
        db.prepare(auth.phone)
        AppService.getInstance().prepare(auth)
        initTabs()
        initPagers()
        return view
    }

    private fun registerNotificationBadge() {
        val receiver = NotificationBadgeReceiver()
        val filter = IntentFilter("com.lannono.notification_badge")
        activity!!.registerReceiver(receiver, filter)
        mReceivers.add(receiver)
    }

    private fun registerChatUpdate() {
        val receiver = ChatMessageReceiver()
        val filter = IntentFilter("com.lannono.chat_update")
        activity!!.registerReceiver(receiver, filter)
        mReceivers.add(receiver)
    }

    private fun registerNotificationUpdate() {
        val receiver = NotificationReceiver()
        val filter = IntentFilter("com.lannono.notification_greet")
        activity!!.registerReceiver(receiver, filter)
        mReceivers.add(receiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimizations()
        }
        // The launcher badge is cleared when the view is created, and again on every resume and
        // pause.
        NotificationUtility.clearBadge(context!!)
    }

    override fun onResume() {
        super.onResume()
        NotificationUtility.clearBadge(context!!)
    }

    override fun onPause() {
        super.onPause()
        NotificationUtility.clearBadge(context!!)
    }

    private fun initTabs() {
        val builder = mTabSegment.tabBuilder()
        builder
                .setNormalIconSizeInfo(QMUIDisplayHelper.dp2px(context, 24), QMUIDisplayHelper.dp2px(context, 24))
                .setTextSize(QMUIDisplayHelper.sp2px(context, 12), QMUIDisplayHelper.sp2px(context, 13))

        // The builder is shared. The icon and text sizes set above apply to every tab, and each
        // build reads the builder's current state, so every tab must set its own drawables and
        // text.
        val messageTab: QMUITab = builder
        .setNormalDrawable(iconDrawable(R.drawable.cm_menu_grey))
        .setSelectedDrawable(iconDrawable(R.drawable.cm_menu_grey))
                .setText("消息")
                .build(context)

        val momentTab = builder
                .setNormalDrawable(iconDrawable(R.drawable.cm_photo_library_grey))
                .setSelectedDrawable(iconDrawable(R.drawable.cm_photo_library_grey))
                .setText("动态")
                .build(context)

        val activityTab = builder
                .setNormalDrawable(iconDrawable(R.drawable.cm_share_grey))
                .setSelectedDrawable(iconDrawable(R.drawable.cm_share_grey))
                .setText("活动")
                .build(context)

        val homeTab = builder
                .setNormalDrawable(iconDrawable(R.drawable.ic_home_grey))
                .setSelectedDrawable(iconDrawable(R.drawable.ic_home_grey))
                .setText("我")
                .build(context)

        // Tab order must match the mFragments order, because a tab index is used directly as a
        // page index. Index 0 is the messages tab that the receivers mark.
        mTabSegment.addTab(messageTab).addTab(momentTab).addTab(activityTab).addTab(homeTab)
    }

    private fun initPagers() {
        mFragments = listOf(
                MessagesFragment(),
                MomentsFragment(),
                ActivitiesFragment(),
                HomeFragment()
        )
        mAdapter = InnerAdapter(mFragments, activity!!)
        mViewPager.adapter = mAdapter
        // Swiping is off, so pages change only through tab selection.
        mViewPager.isUserInputEnabled = false
        // Every pager event is forwarded to the tab segment's listener so the tab indicator
        // follows the pager.
        val listener = QMUITabSegment.TabLayoutOnPageChangeListener(mTabSegment)
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageScrollStateChanged(state: Int) {
                listener.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                listener.onPageSelected(position)
            }

        })

        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabReselected(index: Int) {

            }

            // A double tap clears only the count view of that tab.
            override fun onDoubleTap(index: Int) {
                mTabSegment.clearSignCountView(index)
            }

            override fun onTabUnselected(index: Int) {

            }

            override fun onTabSelected(index: Int) {
                // False switches the page without a scroll animation.
                mViewPager.setCurrentItem(index, false)
                // Selecting a tab drops its red point. notifyDataChanged is needed for the segment
                // to redraw it, and only then, as it also drops the selected tab's colour. It runs
                // once this selection is over: a red point for the open tab selects it again from
                // within notifyDataChanged, and the segment ignores a selection inside another.
                if (mTabSegment.getTab(index).isRedPointShowing) {
                    mTabSegment.getTab(index).clearSignCountOrRedPoint()
                    mTabSegment.post { mTabSegment.notifyDataChanged() }
                }
            }
        })
        // Opens on index 1 (moments) rather than the first tab.
        mTabSegment.selectTab(1)
    }

    /**
     * Makes a new fragment of the class that items holds at the position, as the pager asks each
     * time it shows a page again, so items must hold one fragment per tab.
     */
    inner class InnerAdapter(private val items: List<Fragment>, activity: FragmentActivity): FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun createFragment(position: Int): Fragment {
            return items[position].javaClass.getDeclaredConstructor().newInstance()
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // Needs an attached activity. If activity is null, the cast throws.
        val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context!!.packageName)
    }

    private fun requestIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:" + context!!.packageName)
        startActivityForResult(intent, 1001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The permission is checked again instead of trusting resultCode. A toast warns that
        // messages may arrive late if the app is still optimized.
        if (requestCode == 1001 && !isIgnoringBatteryOptimizations()) {
            Toast.makeText(context, "咖摄会没有获得您的授权，好友的消息将无法及时获取", Toast.LENGTH_LONG).show()
        }
    }

    inner class NotificationBadgeReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra shows a badge of 0.
            val badge = intent?.getIntExtra("badgeCount", 0) ?: 0
            NotificationUtility.showBadge(context!!, badge)
        }
    }

    inner class ChatMessageReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val tab = mTabSegment.getTab(0)
            // The red point is set only when it is not already showing, which skips a redundant
            // redraw.
            if (!tab.isRedPointShowing) {
                tab.setRedPoint()
                mTabSegment.notifyDataChanged()
            }
        }
    }

    inner class NotificationReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Marks the messages tab only when a "greet" row exists with a value above 0. A
            // missing row or a zero value leaves the tab unchanged.
            val notification: NotificationEntity? = AppDatabase.getInstance().notificationDao().getNotification("greet")
            if (notification != null) {
                if (notification.notificationValue > 0) {
                    val tab = mTabSegment.getTab(0)
                    if (!tab.isRedPointShowing) {
                        tab.setRedPoint()
                        mTabSegment.notifyDataChanged()
                    }
                }
            }
        }
    }
}
