/*
 * Robolectric tests of login, logout, password reset, registration and the terms page, against the
 * JabiRun stub server. The helpers type into the login dialog and press its positive button. They
 * then either wait for the side-menu header to greet the user or poll the newest dialog's error
 * text; logIn opens the dialog from the side menu first. The tests read their results from the
 * side menu and header, the activity's JabiViewModel, LocalStorage and the server's account
 * records. Some tests change the stored base URL or server records mid-test to force failures,
 * then restore them.
 */
package com.garmerix.jabi

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.core.enums.StorageKey.BASE_URL
import com.garmerix.core.enums.StorageKey.USERNAME
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.ui.register.RegisterFragment
import com.garmerix.core.ui.resetpassword.ResetPasswordFragment
import com.garmerix.core.ui.termsandconditions.TermsAndConditionsFragment
import com.garmerix.jabi.controls.dialogs.JabiLoginDialog
import com.garmerix.jabi.ui.filter.FilterFragment
import com.garmerix.jabi.viewmodels.JabiViewModel
import com.google.android.material.navigation.NavigationView
import java.net.ServerSocket
import jabi.stub.JabiRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Sets the inner field's text directly, without sending key events.
 */
fun EnterView.type(text: String) = valueView.setText(text)
val MainActivity.sideMenu get() = findViewById<NavigationView>(R.id.sidemenu).menu
/**
 * ViewModelProvider with the activity as owner returns the JabiViewModel instance kept for that
 * activity.
 */
private val MainActivity.model get() = ViewModelProvider(this)[JabiViewModel::class.java]
/** The side-menu header title while shown. */
private val MainActivity.header get() = findViewById<NavigationView>(R.id.sidemenu).getHeaderView(0)
    .findViewById<TextView>(R.id.sidemenuHeaderTitle).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
/**
 * Unlike startAs, this keeps whatever login is already stored.
 */
fun JabiRun.start() = launch().also { waitScreen<FilterFragment>(it) }
/**
 * lastOrNull picks the newest shown login dialog when earlier ones are still in the fragment list.
 */
private fun JabiRun.loginDialog(activity: MainActivity) = waitFor {
    activity.supportFragmentManager.fragments.filterIsInstance<JabiLoginDialog>().lastOrNull { it.dialog?.isShowing == true }
}
/** Types into the login dialog on screen and presses Log in; returns the error the next dialog shows. */
private fun JabiRun.submitLogin(activity: MainActivity, user: String, password: String, error: Boolean = false): String? {
    // Both fields are filled before the positive button is pressed, because that press submits
    // them.
    val dialog = loginDialog(activity)
    dialog.root.findViewById<EnterView>(R.id.dialogLoginUsername).type(user)
    dialog.root.findViewById<EnterView>(R.id.dialogLoginPassword).type(password)
    (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // ifEmpty turns a blank error into null, so polling continues until a message appears.
    if (error) return waitFor { loginDialog(activity).root.findViewById<TextView>(R.id.dialogLoginError).text?.toString()?.ifEmpty { null } }
    // On success, waits for the header to read "Hello" plus the user name.
    waitFor { activity.header?.takeIf { it == "Hello $user" } }
    return null
}
/** Waits for a dialog showing [text] and presses OK. */
fun JabiRun.confirmDialog(text: String) = waitFor {
    (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.dialogWarningText)?.text == text }
}.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
/**
 * Handles the success path only: it opens the dialog from the menu, then waits for the greeting.
 */
fun JabiRun.logIn(activity: MainActivity, user: String, password: String) {
    activity.pickMenu(R.id.menu_login)
    submitLogin(activity, user, password)
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun logInStaysForTheNextStartThenLogOut() = JabiRun().use { run ->
        var activity = run.start()
        run.logIn(activity, "marko", "marko123")
        assertEquals(true, activity.sideMenu.findItem(R.id.fragment_my_items) != null)
        // Login also loads the seller account and six top picks into the view model.
        assertEquals("acct_marko", activity.model.sellerAccount.value!!.accountId)
        assertEquals(6, activity.model.topPicks.value!!.size)
        // A fresh launch with no new login must greet the same user, so the credentials stayed
        // stored.
        activity = run.start()
        run.waitFor { activity.header?.takeIf { it == "Hello marko" } }
        activity.pickMenu(R.id.menu_logout)
        // takeIf { it } turns false into null, so waitFor polls until both the account entry and
        // the header are gone.
        run.waitFor { (activity.sideMenu.findItem(R.id.fragment_account) == null && activity.header == null).takeIf { it } }
        // After logout, the account's key on the server must be cleared and the stored username
        // empty.
        assertNull(run.server.inspect { it.account("marko")!!.aesKey })
        assertEquals("", LocalStorage.get(activity, USERNAME))
    }

    @Test
    fun loginAndLogoutErrorsShowTheirMessages() = JabiRun().use { run ->
        val activity = run.start()
        activity.pickMenu(R.id.menu_login)
        // A wrong password and an account that is not activated give different messages.
        assertEquals("Wrong username or password.", run.submitLogin(activity, "marko", "wrong", true))
        assertEquals("Your account is not activated yet.", run.submitLogin(activity, "petra", "petra123", true))
        // ServerSocket(0) takes a free port and closes it at once, so the base URL points at a
        // port with no listener and the request fails with the generic message.
        LocalStorage.set(activity, BASE_URL, "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        assertEquals("Something went wrong. Please try again.", run.submitLogin(activity, "ana", "ana123", true))
        // The real server URL is restored before the successful login.
        LocalStorage.set(activity, BASE_URL, run.server.baseUrl)
        run.submitLogin(activity, "ana", "ana123")
        // After login, the buyer's selected card is loaded, shown by its last four digits.
        assertEquals("4242", activity.model.selectedBuyerCard.value?.last4)
        // Changing the server password before logout makes logout fail, so a toast appears and the
        // header still greets the user.
        run.server.inspect { it.account("ana")!!.password = "changed" }
        activity.pickMenu(R.id.menu_logout)
        run.waitToast("Logging out failed.")
        assertEquals("Hello ana", activity.header)
    }

    @Test
    fun forgotPasswordResetsItAndTheNewOneLogsIn() = JabiRun().use { run ->
        val activity = run.start()
        activity.pickMenu(R.id.menu_login)
        (run.loginDialog(activity).dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val form = run.waitScreen<ResetPasswordFragment>(activity)
        val error = form.requireView().findViewById<TextView>(R.id.fragmentError)
        // zip stops at the shorter list, so submit fills only as many fields as values are given,
        // and submit() with none only clicks.
        fun submit(vararg values: String) {
            listOf(form.usernameView, form.emailView).zip(values).forEach { (view, value) -> view!!.type(value) }
            form.buttonView!!.buttonView.performClick()
        }
        submit("ana", "ann@example.com")
        // A username with a mismatched email gives an error.
        run.waitFor { error.text.takeIf { it == "Username and email do not match." } }
        submit("ana", "ana@example.com")
        // A matching pair reveals the new-password fields.
        run.waitFor { form.passwordView!!.takeIf { it.visibility == View.VISIBLE } }
        form.passwordView!!.type("ana456")
        form.repeatPasswordView!!.type("ana456")
        // With no values, submit keeps the typed fields and sends the new password.
        submit()
        run.waitToast("Your password was changed.")
        run.waitScreen<FilterFragment>(activity)
        // Logging in with the new password shows that it was changed.
        run.logIn(activity, "ana", "ana456")
    }

    @Test
    fun registerChecksTheFormAndTheNewAccountLogsIn() = JabiRun().use { run ->
        val activity = run.start()
        activity.pickMenu(R.id.menu_register)
        val form = run.waitScreen<RegisterFragment>(activity)
        val error = form.requireView().findViewById<TextView>(R.id.fragmentError)
        fun submit(expected: String) {
            form.buttonView!!.buttonView.performClick()
            run.waitFor { error.text.toString().takeIf { it == expected && error.visibility == View.VISIBLE } }
        }
        // An empty form first reports that the terms are not accepted.
        submit("Please accept the terms and conditions.")
        // Only a tap on the eye icon at the field's end shows the password; one on the text does not.
        val password = form.passwordView!!.valueView
        // Sends a down and an up event x pixels from the field's left edge, at half its height,
        // through the decor view, so the touch takes the normal dispatch path.
        fun tap(x: Int) {
            val at = IntArray(2).also { password.getLocationInWindow(it) }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (at[0] + x).toFloat(), (at[1] + password.height / 2).toFloat(), 0))
        }
        // The x where the end compound drawable starts: width minus end padding minus icon width.
        // For example, 300 - 20 - 24 gives 256, so 251 hits the text and 258 hits the icon.
        val iconStart = password.width - password.paddingEnd - password.compoundDrawables[2].bounds.width()
        tap(iconStart - 5)
        // A non-null transformation method hides the password, and null shows it.
        assertNotNull(password.transformationMethod)
        tap(iconStart + 2)
        assertNull(password.transformationMethod)
        form.termsAndConditionsView!!.checkView.performClick()
        form.buttonView!!.buttonView.performClick()
        // With the terms accepted but the fields empty, the username field shows its own error
        // view.
        assertEquals(View.VISIBLE, form.usernameView!!.errorView.visibility)
        fun fill(vararg values: String) = listOf(form.usernameView, form.emailView, form.passwordView, form.repeatPasswordView)
            .zip(values).forEach { (view, value) -> view!!.type(value) }
        // Each fill corrects one problem so that the next message can appear: an invalid email,
        // unequal passwords, a taken username, then a taken email.
        fill("marko", "lena@mail", "lena123", "lena124")
        submit("The email is not valid.")
        fill("marko", "lena@example.com")
        submit("The passwords are not equal.")
        fill("marko", "lena@example.com", "lena123", "lena123")
        submit("This username is already taken.")
        // Two values leave the password fields as they were.
        fill("lena", "ana@example.com")
        submit("This email is already registered.")
        fill("lena", "lena@mail.example.com")
        // With every field valid, a dialog confirms the creation and the app returns to the filter
        // screen.
        form.buttonView!!.buttonView.performClick()
        run.confirmDialog("Your account was created. You can log in now.")
        run.waitScreen<FilterFragment>(activity)
        run.logIn(activity, "lena", "lena123")
    }

    @Test
    fun registerLinksTheTermsPageOfTheServer() = JabiRun().use { run ->
        val activity = run.start()
        activity.pickMenu(R.id.menu_register)
        run.waitScreen<RegisterFragment>(activity).termsAndConditionsView!!.buttonView.performClick()
        val web = run.waitScreen<TermsAndConditionsFragment>(activity).requireView().findViewById<WebView>(R.id.fragmentWebview)
        // The WebView must load the server's base URL followed by the terms path.
        assertEquals(run.server.baseUrl + "terms_and_conditions/", shadowOf(web).lastLoadedUrl)
    }
}
