/*
 * Shows a two-page messages screen, chats at index 0 and greetings at index 1, with a tab bar kept
 * in step with a ViewPager2 both ways: tapping a tab sets the pager's current item, and the
 * pager's callbacks are passed on to the tab segment's page listener. A red point on the greeting
 * tab follows the stored "greet" notification row. It is set when that row's value is above zero,
 * either when the view is created or when the greet broadcast arrives. It is cleared, and the
 * value reset to 0, when the greeting tab is selected. The receiver registered in onCreateView is
 * unregistered in onDestroyView.
 */
package com.lannono.android.ui.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.R
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.NotificationEntity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

class MessagesFragment : Fragment() {
    @BindView(R.id.messages_fragment_pager)
    lateinit var mContentViewPager: ViewPager2
    @BindView(R.id.messages_fragment_tab)
    lateinit var mTabSegment: QMUITabSegment

    /**
     * Prototype pages whose classes alone are used; InnerAdapter builds fresh instances, so these
     * objects themselves are never shown.
     */
    lateinit var mFragments: List<Fragment>
    lateinit var mAdapter: InnerAdapter
    /**
     * Assigned inside registerNotificationGreet; onDestroyView unregisters it, so registration in
     * onCreateView must have run first or this lateinit read throws.
     */
    private lateinit var mReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Pairs with the registration in onCreateView, so each view lifetime registers and
        // unregisters once; the activity must still be attached here.
        activity!!.unregisterReceiver(mReceiver)
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_messages, container, false)
        ButterKnife.bind(this, root)
        // Registered before the tabs exist, but onReceive runs later on the main thread, by which
        // time initTabAndPager has added tab 1.
        registerNotificationGreet()
        initTopBar()
        initTabAndPager()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 1 is the greeting tab added second in initTabAndPager, which onCreateView has
        // already run.
        val greetTab = mTabSegment.getTab(1)
        val notification: NotificationEntity? = AppDatabase.instance.notificationDao().getNotification(
            "greet")

        // With no stored row nothing changes; a value of 0 or less also leaves the tab as it is.
        if (notification == null) {
            return
        } else if (notification.notificationValue > 0) {
            // The tab bar is only redrawn when the point actually changes.
            if (!greetTab.isRedPointShowing) {
                greetTab.setRedPoint()
                mTabSegment.notifyDataChanged()
            }
        }
    }

    private fun initTabAndPager() {
        val builder = mTabSegment.tabBuilder()
        mTabSegment.addTab(builder.setText("消息").build(context))
        mTabSegment.addTab(builder.setText("招呼").build(context))
        mTabSegment.mode = QMUITabSegment.MODE_FIXED
        mTabSegment.notifyDataChanged()
        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onDoubleTap(index: Int) {
                mTabSegment.clearSignCountView(index)
            }
            override fun onTabSelected(index: Int) {
                mContentViewPager.currentItem = index
                // Only the greeting tab carries a red point. Opening it clears the point and
                // stores 0, so neither onViewCreated nor the receiver shows it again until a value
                // above zero is stored.
                if (index == 1) {
                    val greetTab = mTabSegment.getTab(index)
                    if (greetTab.isRedPointShowing) {
                        greetTab.clearSignCountOrRedPoint()
                        // Redrawn once this selection is over, as MainFragment does.
                        mTabSegment.post { mTabSegment.notifyDataChanged() }
                        val notification: NotificationEntity? = AppDatabase.instance.notificationDao().getNotification(
                            "greet"
                        )
                        if (notification != null) {
                            notification.notificationValue = 0
                            AppDatabase.instance.notificationDao().update(notification)
                        }
                    }
                }
            }
            override fun onTabUnselected(index: Int) {}
            override fun onTabReselected(index: Int) {}
        })
        // Order matches the tabs: index 0 chats, index 1 greetings.
        mFragments = listOf<Fragment>(ChatsPageFragment(), GreetsPageFragment())
        mAdapter = InnerAdapter(mFragments, activity!!)
        mContentViewPager.adapter = mAdapter
        // Passing pager callbacks to this listener moves the tab selection when the user swipes,
        // while onTabSelected moves the pager when a tab is tapped.
        val pageChangeListener = QMUITabSegment.TabLayoutOnPageChangeListener(mTabSegment)

        mContentViewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                pageChangeListener.onPageScrollStateChanged(state)
            }
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
            override fun onPageSelected(position: Int) {
                pageChangeListener.onPageSelected(position)
            }
        })
    }

    private fun initTopBar() {

    }

    private fun registerNotificationGreet() {
        // Reads the stored value again instead of the intent's contents, and shows the point only
        // if that value is above zero and the point is not already showing.
        activity!!.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val notification: NotificationEntity? = AppDatabase.instance.notificationDao().getNotification(
                    "greet")
                if (notification != null && notification.notificationValue > 0) {
                    val greetTab = mTabSegment.getTab(1)
                    if (!greetTab.isRedPointShowing) {
                        greetTab.setRedPoint()
                        mTabSegment.notifyDataChanged()
                    }
                }
            }

        }.also { mReceiver = it }, IntentFilter("com.lannono.notification_greet"))
    }

    /**
     * The page count comes from the prototype list, and each page is built by reflection from a
     * prototype's class, which needs a no-argument constructor.
     */
    inner class InnerAdapter(
        private val items: List<Fragment>,
        activity: FragmentActivity
    ) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            return items.size
        }
        /**
         * Makes a new page of the class built in initTabAndPager each time.
         */
        override fun createFragment(position: Int): Fragment {
            return items[position].javaClass.getDeclaredConstructor().newInstance()
        }
    }
}
