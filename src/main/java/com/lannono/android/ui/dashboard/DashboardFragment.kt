/*
 * Shows a two-page swipeable pager under a fixed-mode tab bar. onCreateView inflates the layout,
 * binds the view fields, then wires the adapter and tabs. The adapter asks getPageView for each
 * position, which builds a centered text view once per page and caches it in mPageMap for reuse.
 */
package com.lannono.android.ui.dashboard

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.R
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

class DashboardFragment : Fragment() {

    @BindView(R.id.contentViewPager)
    lateinit var mContentViewPager: ViewPager
    @BindView(R.id.tabSegment)
    lateinit var mTabSegment: QMUITabSegment

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // Binding must run before initTabAndPager, since reading the lateinit view fields before
        // this would throw.
        ButterKnife.bind(this, root)
        initTopBar()
        initTabAndPager()
        return root
    }

    private fun initTabAndPager() {
        mContentViewPager.adapter = mPagerAdapter
        // Passing false jumps without scroll animation; mDestPage is Item1, so the pager opens at
        // position 0.
        mContentViewPager.setCurrentItem(mDestPage.position, false)

        val builder = mTabSegment.tabBuilder()
        mTabSegment.addTab(builder.setText("text1").build(context))
        mTabSegment.addTab(builder.setText("text2").build(context))
        mTabSegment.setupWithViewPager(mContentViewPager, false)
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED)
        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {}

            override fun onTabUnselected(index: Int) {}

            override fun onTabReselected(index: Int) {}

            // Double-tapping a tab clears the sign count view on that tab; the other callbacks do
            // nothing.
            override fun onDoubleTap(index: Int) {
                mTabSegment.clearSignCountView(index)
            }
        })
    }

    /**
     * The adapter reads mPageMap only when its methods are called, so declaring the map after this
     * property is harmless.
     */
    private val mPagerAdapter: PagerAdapter = object : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = ContentPage.getPage(position)
            // getPageView builds a view whenever the cache misses, so it never returns null here
            // and the assertion only narrows the type.
            val pageView = getPageView(page)!!
            container.addView(pageView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
            // The view itself is the key object, which is why isViewFromObject can compare by
            // identity.
            return pageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The removed view stays in mPageMap, so bringing the page back reattaches the same
            // instance.
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return ContentPage.SIZE
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }
    }
    private val mPageMap: MutableMap<ContentPage, View> = HashMap()
    private val mDestPage = ContentPage.Item1

    private fun getPageView(page: ContentPage): View? {
        // Example: the first call for Item2 misses, builds a TextView reading "text2" and stores
        // it; a later call returns that same view.
        var view = mPageMap[page]
        if (view == null) {
            view = TextView(context)
            view.gravity = Gravity.CENTER
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            if (page == ContentPage.Item1) {
                view.setText("text1")
            } else if (page == ContentPage.Item2) {
                view.setText("text2")
            }
            mPageMap[page] = view
        }
        return view
    }

    private fun initTopBar() {

    }

    enum class ContentPage(val position: Int) {
        Item1(0), Item2(1);
        companion object {
            /**
             * Any position other than 0 or 1 falls back to Item1, so getPage(5) gives Item1.
             */
            fun getPage(position: Int): ContentPage = when (position) {
                0 -> Item1
                1 -> Item2
                else -> Item1
            }

            /**
             * Equals the two enum entries, and getCount reports it to the pager.
             */
            const val SIZE = 2
        }
    }
}
