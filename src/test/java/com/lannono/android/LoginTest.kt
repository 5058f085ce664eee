/*
 * Drives the login screen against a server the tests can reach: asking for a code, rejected codes,
 * the two document pages, and a successful sign-in. A good sign-in stores the account, creates a
 * per-phone database and opens the service's socket. Each test launches afresh and accepts the
 * consent dialog through agreed before it touches the screen. Codes are read back from the server
 * by phone number, so each test uses its own number to keep their codes apart.
 */
package com.lannono.android

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.service.AppService
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.authorize.AnnouncementFragment
import com.lannono.android.ui.authorize.AuthFragment
import org.java_websocket.client.WebSocketClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Sending the code, signing in and reading the agreement and the privacy policy from the login screen, against the
 * stand-in server, and the sign-in rules they rest on.
 * The sign-in runs last: its stored sign-in would open the main tabs on the later launches of this class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LoginTest : AppTest() {
    /** The login screen of a new launch, after 同意 in its consent dialog. */
    private fun agreed(activity: MainActivity): AuthFragment {
        // The latest dialog is taken to be this launch's consent dialog, so this helper must be
        // called straight after launch() and before anything else opens a dialog.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        return shown(activity) as AuthFragment
    }

    private fun send(auth: AuthFragment, phone: String) {
        type(auth.mPhone, phone)
        click(auth.mSendBtn)
    }

    /**
     * Both fields are retyped on every call, so one screen can try several phone and code pairs in
     * turn.
     */
    private fun login(auth: AuthFragment, phone: String, code: String) {
        type(auth.mPhone, phone)
        type(auth.mVcode, code)
        click(auth.mLoginBtn)
    }

    @Test
    fun a_sendingTheCodeStartsTheCountdownAndAnEmptyPhoneGivesTheErrorToast() {
        val auth = agreed(launch())
        send(auth, "")
        // An empty number fails before any countdown starts, and the button stays enabled so the
        // user can try again.
        waitUntil("toast") { toast() == "发送验证码错误，请检查手机号码！" }
        assertTrue(auth.mSendBtn.isEnabled)
        send(auth, "13600000001")
        // The countdown starts at 120 seconds, and the button stays disabled while it runs.
        waitUntil("countdown") { auth.mSendBtn.text.toString() == "-120秒-" }
        assertFalse(auth.mSendBtn.isEnabled)
    }

    @Test
    fun b_aWrongCodeOrAnotherPhonesCodeShowsTheErrorAndStaysOnTheLoginScreen() {
        val activity = launch()
        val auth = agreed(activity)
        send(auth, "13600000002")
        // The code exists on the server only once the send has gone through, so the test waits for
        // it before signing in.
        waitUntil("code") { server.smsCode("13600000002") != null }
        // "0" serves as a wrong code. Only the number of toasts is counted here, because the text
        // is checked after the second attempt.
        login(auth, "13600000002", "0")
        waitUntil("toast") { ShadowToast.shownToastCount() == 1 }
        // A valid code for one phone must not sign in a different phone: this gives the second
        // toast, and the same fragment stays shown.
        login(auth, "13600000003", server.smsCode("13600000002")!!)
        waitUntil("toast") { ShadowToast.shownToastCount() == 2 }
        assertEquals("登陆错误！", toast())
        assertSame(auth, shown(activity))
    }

    @Test
    fun c_theAgreementAndThePrivacyPolicyShowTheServersDocumentsAndBackReturns() {
        val activity = launch()
        val auth = agreed(activity)
        click(auth.mAgreementBtn)
        val agreement = shown(activity) as AnnouncementFragment
        // Each document page loads its HTML from the app's base URL under document/.
        assertEquals(AppConst.BASE_URL + "document/agreement.html", shadowOf(agreement.mWebView).lastLoadedUrl)
        // The system back is used here and the page's own back button below, so both ways out are
        // covered; idle() lets the back-stack pop run.
        activity.onBackPressed()
        idle()
        assertSame(auth, shown(activity))
        click(auth.mPrivacyBtn)
        val privacy = shown(activity) as AnnouncementFragment
        assertEquals(AppConst.BASE_URL + "document/privacy.html", shadowOf(privacy.mWebView).lastLoadedUrl)
        click(privacy.mBackBtn)
        assertSame(auth, shown(activity))
    }

    @Test
    fun e_signingInWithTheSentCodeStoresItShowsTheMainTabsAndConnectsTheService() {
        val activity = launch()
        val auth = agreed(activity)
        send(auth, "13600000005")
        waitUntil("code") { server.smsCode("13600000005") != null }
        login(auth, "13600000005", server.smsCode("13600000005")!!)
        waitUntil("main tabs") { shown(activity) is MainFragment }
        // The stored sign-in is looked up with key 0, and its accountId leads to the account row
        // that holds the phone.
        val stored = AppDatabase.instance.authDao().getAuth(0)!!
        assertEquals("13600000005", AppDatabase.instance.accountDao().getAccount(stored.accountId)!!.phone)
        // A database file named after the phone must exist, so each account gets its own database.
        assertTrue(activity.getDatabasePath("lannono.db.13600000005").exists())
        // client is a static field of AppService read by reflection with get(null); the test waits
        // until that socket reports open.
        val client = AppService::class.java.getDeclaredField("client").apply { isAccessible = true }
        waitUntil("websocket") { (client.get(null) as WebSocketClient).isOpen }
    }
}
