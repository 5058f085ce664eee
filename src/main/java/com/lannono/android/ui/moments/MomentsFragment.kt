/*
 * Shows a two-tab screen in which a QMUITabSegment and a ViewPager2 follow each other, with a red
 * point on the second tab driven by the stored "interaction" notification row. onCreateView binds
 * the views, registers a broadcast receiver on the activity and builds the top bar, tabs and
 * pager. onViewCreated then shows the red point for any count already stored, and the receiver
 * shows it for later broadcasts. Selecting the second tab clears the point and zeroes the stored
 * count. The receiver lives from onCreateView to onDestroyView.
 */
package com.lannono.android.ui.moments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.R
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.moment_creation.CreateMomentFragment
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

class MomentsFragment : Fragment() {
    @BindView(R.id.create_moment_btn)
    lateinit var mCreateBtn: ImageButton

    @BindView(R.id.moments_fragment_tab)
    lateinit var mTabSegment: QMUITabSegment

    @BindView(R.id.moments_fragment_pager)
    lateinit var mContentViewPager: ViewPager2
    lateinit var mFragments: List<Fragment>
    lateinit var mAdapter: InnerAdapter
    /**
     * Holds the receiver registered in registerNotificationInteraction, so onDestroyView can
     * unregister that same instance.
     */
    private lateinit var mReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Each onCreateView registers a new receiver on the activity, so this unregister pairs
        // with it and keeps receivers from piling up when the view is recreated.
        activity!!.unregisterReceiver(mReceiver)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_moments, container, false)
        // Binding must come before the three init calls below, since they all use the lateinit
        // view fields.
        ButterKnife.bind(this, rootView)

        registerNotificationInteraction()
        initTopBar()
        initTabAndPager()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 1 is the second tab added in initTabAndPager. This picks up a count stored while
        // no receiver was registered, and the isRedPointShowing check avoids a redundant redraw.
        val interactionsTab = mTabSegment.getTab(1)
        val notification = AppDatabase.getInstance().notificationDao().getNotification("interaction")
        if (notification != null && notification.notificationValue > 0 && !interactionsTab.isRedPointShowing) {
            interactionsTab.setRedPoint()
            mTabSegment.notifyDataChanged()
        }
    }

    private fun initTopBar() {
        mCreateBtn.onClick {
            val createMomentFragment = CreateMomentFragment()
            // The transaction hides this fragment instead of replacing it and goes on the back
            // stack. Back then removes CreateMomentFragment and shows this fragment again, running
            // the last two animations as the pop enter and exit.
            activity!!.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                addToBackStack(null)
                hide(this@MomentsFragment)
                add(R.id.lannono_context_view, createMomentFragment)
                show(createMomentFragment)
                commit()
            }
        }
    }

    private fun initTabAndPager() {
        // init tab
        val builder = mTabSegment.tabBuilder()
        // Tabs are indexed in the order they are added, so 0 and 1 must match the page order in
        // mFragments.
        mTabSegment.addTab(builder.setText("动态").build(context))
        mTabSegment.addTab(builder.setText("互动").build(context))
        mTabSegment.mode = QMUITabSegment.MODE_FIXED
        mTabSegment.notifyDataChanged()
        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                // This moves the pager when a tab is picked. The page callback below moves the tab
                // when the pager is swiped.
                mContentViewPager.currentItem = index
                // Clearing both the drawn point and the stored value keeps onViewCreated and the
                // receiver from showing it again until the count rises above zero.
                if (index == 1) {
                    val tab = mTabSegment.getTab(index)
                    if (tab.isRedPointShowing) {
                        tab.clearSignCountOrRedPoint()
                        // Redrawn once this selection is over, as MainFragment does.
                        mTabSegment.post { mTabSegment.notifyDataChanged() }

                        val updateNotification = AppDatabase.getInstance().notificationDao().getNotification("interaction")
                        if (updateNotification != null) {
                            updateNotification.notificationValue = 0
                            AppDatabase.getInstance().notificationDao().update(updateNotification)
                        }
                    }
                }
            }

            override fun onTabUnselected(index: Int) {}
            override fun onTabReselected(index: Int) {}

            override fun onDoubleTap(index: Int) {
                // Only the view is cleared on a double tap; the stored notification value is left
                // unchanged.
                mTabSegment.clearSignCountView(index)
            }
        })

        // init pager
        mFragments = listOf(
            MomentsPageFragment(),
            InteractionsPageFragment()
        )

        // Passing the activity makes FragmentStateAdapter use the activity's fragment manager and
        // lifecycle rather than this fragment's.
        mAdapter = InnerAdapter(mFragments, activity!!)
        mContentViewPager.adapter = mAdapter

        // QMUI's listener expects the older ViewPager callbacks, so each ViewPager2 callback
        // forwards to it to keep the tab indicator and selection in step with swipes.
        val listener = QMUITabSegment.TabLayoutOnPageChangeListener(mTabSegment)
        mContentViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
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
    }

    private fun registerNotificationInteraction() {
        // The receiver only ever sets the red point. Clearing it is left to tab selection.
        activity!!.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val notification = AppDatabase.getInstance().notificationDao().getNotification("interaction")
                if (notification != null && notification.notificationValue > 0) {
                    val interactionsTab = mTabSegment.getTab(1)
                    if (!interactionsTab.isRedPointShowing) {
                        interactionsTab.setRedPoint()
                        mTabSegment.notifyDataChanged()
                    }
                }
            }
        }.also { mReceiver = it }, IntentFilter("com.lannono.notification_interaction"))
    }

    /**
     * The adapter makes new pages of the classes built in initTabAndPager. Their order must match
     * the tab order, since tab index and page position are used interchangeably.
     */
    inner class InnerAdapter(private var items: List<Fragment>, activity: FragmentActivity)
        : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int{
            return items.size
        }

        override fun createFragment(position: Int): Fragment {
            // Each call builds a fresh instance through the no-argument constructor of the class
            // at that position, so the objects in mFragments serve only to name the classes. A
            // page class without an accessible no-argument constructor would make this throw.
            return items[position].javaClass.getDeclaredConstructor().newInstance()
        }
    }
}
