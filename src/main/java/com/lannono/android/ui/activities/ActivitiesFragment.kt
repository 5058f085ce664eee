/*
 * Hosts a two-tab screen where a QMUITabSegment and a ViewPager2 stay in step. Selecting a tab
 * sets the pager's current item, and the pager's callbacks are forwarded to QMUI's
 * TabLayoutOnPageChangeListener so swiping moves the tab. onCreateView binds the views with
 * ButterKnife and then builds the tabs and the pager. onViewCreated reads the "notification" row
 * from AppDatabase and puts a red point on the second tab when its value is positive. Selecting
 * that tab clears the point and writes a zero value back, so the point is not set again the next
 * time the view is created.
 */
package com.lannono.android.ui.activities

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
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

class ActivitiesFragment : Fragment() {

    /**
     * Bound by ButterKnife in onCreateView, so reading these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    @BindView(R.id.activities_fragment_pager)
    lateinit var mContentViewPager: ViewPager2
    @BindView(R.id.activities_fragment_tab)
    lateinit var mTabSegment: QMUITabSegment
    /**
     * These instances only supply classes; InnerAdapter returns new instances of them, not these
     * objects.
     */
    lateinit var mFragments: List<Fragment>
    lateinit var mAdapter: InnerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_activities, container, false)
        // Binding has to come before initTabAndPager, because that method reads both bound views.
        ButterKnife.bind(this, view)
        initTopBar()
        initTabAndPager()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 1 is the second tab, which initTabAndPager added during onCreateView, so it exists
        // by now.
        val notificationTab = mTabSegment.getTab(1)

        val notification = AppDatabase.getInstance().notificationDao()
            .getNotification("notification")
        notification?.run {
            // 如果有交互信息，则显示红点
            if (notificationValue > 0) {
                // The isRedPointShowing check skips a redundant notifyDataChanged when the point
                // is already drawn.
                if (!notificationTab.isRedPointShowing) {
                    notificationTab.setRedPoint()
                    mTabSegment.notifyDataChanged()
                }
            }
        }
    }

    private fun initTabAndPager() {
        // One builder is reused; setText is called again before each build, so each tab gets its
        // own label.
        val builder = mTabSegment.tabBuilder()
        mTabSegment.addTab(builder.setText("活动").build(context))
        mTabSegment.addTab(builder.setText("通知").build(context))
        // The mode is set before notifyDataChanged so that one refresh applies both the mode and
        // the new tabs.
        mTabSegment.mode = QMUITabSegment.MODE_FIXED
        mTabSegment.notifyDataChanged()
        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                // Tab index equals pager position because mFragments below lists its pages in the
                // same order as the tabs.
                mContentViewPager.currentItem = index
                if (index == 1) {
                    // 将通知tab未读取消，并更新通知数量，写入通知数据库信息
                    val tab = mTabSegment.getTab(index)
                    // The database is read and written only while the point is showing, so
                    // selecting the tab again does no write.
                    if (tab.isRedPointShowing) {
                        tab.clearSignCountOrRedPoint()
                        mTabSegment.notifyDataChanged()
                        val notification =
                            AppDatabase.getInstance().notificationDao().getNotification("notification")
                        // If the DAO finds no row for the key, nothing is updated.
                        notification?.let {
                            it.notificationValue = 0
                            AppDatabase.getInstance().notificationDao().update(it)
                        }
                    }
                }
            }

            override fun onTabUnselected(index: Int) {
            }

            override fun onTabReselected(index: Int) {
            }

            override fun onDoubleTap(index: Int) {
                // This clears only the tab's sign view; the stored notification value is left
                // unchanged.
                mTabSegment.clearSignCountView(index)
            }

        })
        // This order must match the tab order above: index 0 is the activities page and index 1 is
        // the notices page.
        mFragments = listOf(
            ActivitiesPageFragment(),
            NoticesPageFragment()
        )
        // activity!! throws if the fragment is detached; onCreateView runs while it is attached.
        mAdapter = InnerAdapter(mFragments, activity!!)
        mContentViewPager.adapter = mAdapter

        // The QMUI listener is wrapped in an anonymous ViewPager2 callback that forwards each of
        // its three events.
        val onPageChangeCallback =
            QMUITabSegment.TabLayoutOnPageChangeListener(mTabSegment)
        mContentViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                onPageChangeCallback.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                onPageChangeCallback.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                onPageChangeCallback.onPageSelected(position)
            }

        })

    }

    /**
     * Reads the "interaction" row when the broadcast arrives and sets the same second-tab red
     * point if its value is positive.
     */
    private fun registerNotificationInteraction() {
        activity!!.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val notification = AppDatabase.getInstance().notificationDao()
                    .getNotification("interaction")
                notification?.apply {
                    if (notification.notificationValue > 0) {
                        val tab = mTabSegment.getTab(1)
                        if (!tab.isRedPointShowing) {
                            tab.setRedPoint()
                            mTabSegment.notifyDataChanged()
                        }

                    }
                }

            }

        }, IntentFilter("com.lannono.notification_interaction"))
    }

    private fun initTopBar() {
    }

    /**
     * The page count equals items.size, which is two here.
     */
    inner class InnerAdapter(private var items: List<Fragment>, activity: FragmentActivity) : FragmentStateAdapter(activity) {

        override fun getItemCount(): Int {
            return items.size
        }


        /**
         * Pages are new fragments of the classes in items, so position must be below items.size.
         */
        override fun createFragment(position: Int): Fragment {
            // Reflection needs a public no-argument constructor; without one, newInstance throws
            // at page creation.
            return items[position].javaClass.getDeclaredConstructor().newInstance()
        }


    }

}
