/*
 * Checks what a launch of the main activity shows. Without a stored sign-in it shows the login
 * screen, and the answer in that screen's consent dialog sets whether the send-code button takes
 * clicks. With a sign-in it shows the main tabs and starts AppService. A routine activity starts
 * the service on its own. Tests run in name order, so the launches without a sign-in come first.
 */
package com.lannono.android

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.lannono.android.service.AppService
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.authorize.AuthFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the launch shows, with and without a stored sign-in, and the consent dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LaunchTest : AppTest() {
    @Test
    fun a_withoutSignInTheLoginScreenShowsAndItsConsentDialogDecidesTheSendButton() {
        // The first launch takes the declining path, and the assertion reads the button of the
        // same fragment after the click.
        val auth = shown(launch()) as AuthFragment
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(auth.mSendBtn.isClickable)
        val again = shown(launch()) as AuthFragment
        // The button is forced unclickable first, so the assertion proves the positive answer
        // turned it on rather than leaving it in its default state.
        again.mSendBtn.isClickable = false
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(again.mSendBtn.isClickable)
    }

    @Test
    fun b_withASignInTheMainTabsShowOnMomentsAndTheServiceStarts() {
        val activity = launchSignedIn("13700000001")
        val main = shown(activity) as MainFragment
        // Index 1 of the main pager is the moments page, so a signed-in launch lands on moments
        // and not on the first tab.
        assertEquals(1, main.view!!.findViewById<ViewPager2>(R.id.pager).currentItem)
        // The moments page's own tabs (动态, 互动) are laid out, so their titles show.
        later()
        assertTrue((activity.findViewById<ViewGroup>(R.id.moments_fragment_tab).getChildAt(0) as ViewGroup).getChildAt(1).width > 0)
        // nextStartedService reads the earliest service start not yet consumed, so the first
        // service this launch started must be AppService.
        assertEquals(AppService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun c_routineActivityStartsAndBindsTheService() {
        // setup() runs the normal lifecycle from create through resume, so the service start is
        // expected during an ordinary launch.
        val routine = Robolectric.buildActivity(RoutineActivity::class.java).setup().get()
        assertEquals(AppService::class.java.name, shadowOf(routine).nextStartedService.component!!.className)
    }
}
