/*
 * Drives the account screens end to end under Robolectric against a JabiRun server, checking both
 * what the screens show and what the server stored through server.inspect. Each test opens a fresh
 * JabiRun and closes it through use. The helpers log in, reach the account screen through the side
 * menu, fill the new card form and catch intents the activity started.
 */
package com.garmerix.jabi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.LabelValueView
import com.garmerix.core.controls.inputs.BaseInputView
import com.garmerix.core.controls.inputs.DropdownView
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.jabi.ui.account.AccountFragment
import com.garmerix.jabi.ui.filter.FilterFragment
import com.garmerix.jabi.ui.newbuyer.NewBuyerFragment
import com.garmerix.jabi.ui.sellerdetails.SellerDetailsFragment
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.Base64
import javax.imageio.ImageIO
import jabi.stub.Card
import jabi.stub.JabiRun
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * Passing through the filter screen first makes the account screen open anew, so its values
     * load again even when it was already showing.
     */
    private fun JabiRun.account(activity: MainActivity): View {
        activity.sideMenu.performIdentifierAction(R.id.fragment_filter, 0)
        waitScreen<FilterFragment>(activity)
        activity.sideMenu.performIdentifierAction(R.id.fragment_account, 0)
        return waitScreen<AccountFragment>(activity).requireView()
    }
    /**
     * The login is stored before start, so the app opens already logged in as that user.
     */
    private fun JabiRun.startAs(user: String, password: String) = storeLogin(user, password).let { start() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.press(id: Int) = findViewById<ButtonPrimaryView>(id).buttonView.performClick()
    private fun View.cards() = findViewById<ViewGroup>(R.id.cardListContainer)
    private fun View.fillCard(name: String, number: String) {
        listOf(R.id.customerName to name, R.id.customerPhone to "0911234567", R.id.cardNumber to number, R.id.cardCvc to "123",
            R.id.addressStreet to "Ilica 1", R.id.addressCity to "Zagreb", R.id.addressPostalCode to "10000").forEach { findViewById<EnterView>(it.first).type(it.second) }
        // Position 3 is picked in the month, year and state dropdowns, which completes the form.
        listOf(R.id.cardMonth, R.id.cardYear, R.id.addressState).forEach { findViewById<DropdownView>(it).valueView.setSelection(3) }
    }
    /**
     * Takes started-for-result intents off the activity's queue until one has the given action,
     * retrying through waitFor. Intents with other actions are removed from the queue and lost.
     */
    private fun JabiRun.started(activity: MainActivity, action: String) =
        waitFor { generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == action } }.intent

    @Test
    fun buyerPicksAnIconAndADefaultCard() = JabiRun().use { run ->
        run.server.inspect { it.customer("cus_ana")!!.cards.add(Card("pm_mastercard_4444_0131_Ana2", "mastercard", "4444", 1, 2031)) }
        val activity = run.startAs("ana", "ana123")
        val account = run.account(activity)
        assertEquals(View.GONE, account.findViewById<View>(R.id.sellerAccount).visibility)
        val cards = account.cards()
        assertEquals(listOf(true, false), (0..1).map { cards.getChildAt(it).isSelected })
        assertEquals("Card ending in 4444", cards.getChildAt(1).text(R.id.cardText))

        // An 800 by 400 PNG is offered to the picker. The upload is expected at 200 by 100, so the
        // app scales it down and keeps its 2:1 ratio.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://gallery/picture.png")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(picture.toByteArray()))
        account.findViewById<View>(R.id.accountIconInput).performClick()
        // Answers the gallery request with the registered uri, as a picker would.
        shadowOf(activity).receiveResult(run.started(activity, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, Intent().setData(uri))
        val icon = run.waitFor { run.server.inspect { it.account("ana")!!.icon } }
        // The server keeps the icon as Base64 text, which is decoded here back into an image.
        val uploaded = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(icon)))
        assertEquals(200 to 100, uploaded.width to uploaded.height)

        // The selection changes only after the server accepted the new default, so the test waits
        // for it.
        cards.getChildAt(1).performClick()
        run.waitFor { cards.getChildAt(1).isSelected.takeIf { it } }
        assertEquals(false, cards.getChildAt(0).isSelected)
        assertEquals("pm_mastercard_4444_0131_Ana2", run.server.inspect { it.account("ana")!!.defaultPaymentMethodId })
    }

    @Test
    fun sellerSeesTheBalanceAndItsDetails() = JabiRun().use { run ->
        val activity = run.start()
        activity.navigationController!!.navigate(R.id.fragment_account) // no menu entry leads here logged out
        assertEquals("Log in to see your account.", run.waitScreen<AccountFragment>(activity).requireView().text(R.id.emptyMessage))
        activity.onBackPressedDispatcher.onBackPressed()
        run.waitScreen<FilterFragment>(activity)
        run.logIn(activity, "marko", "marko123")
        val account = run.account(activity)
        assertEquals("290.00 €", account.text(R.id.balance_value))
        // The server's amount changes after the account has loaded, which shows whether the
        // details screen asks the server instead of reusing the account's funds.
        run.server.inspect { it.seller("acct_marko")!!.available = 300.0 }
        account.findViewById<View>(R.id.sellerAccount).press(R.id.action)
        val details = run.waitScreen<SellerDetailsFragment>(activity).requireView()
        // The cached funds appear first, so the test waits until the server's value replaces them.
        run.waitFor { details.findViewById<LabelValueView>(R.id.fundsAvailable).valueView.text.takeIf { it == "300.00 €" } }
        assertEquals("40.00 €", details.findViewById<LabelValueView>(R.id.fundsPending).valueView.text)
    }

    @Test
    fun newSellerGetsTheOnboardingLink() = JabiRun().use { run ->
        val activity = run.startAs("ivan", "ivan123")
        var seller = run.account(activity).findViewById<View>(R.id.sellerAccount)
        assertEquals("You have no seller account yet.", seller.text(R.id.status))
        seller.press(R.id.action)
        run.confirmDialog("Your seller account was created. Continue the setup on the web page.")
        val id = run.server.inspect { it.account("ivan")!!.sellerId }
        // The onboarding page opens through a view intent whose uri ends with the new seller id.
        assertEquals(run.server.baseUrl + "onboarding/$id", run.started(activity, Intent.ACTION_VIEW).dataString)
        // Reopening the account shows that the seller account exists but is not finished.
        seller = run.account(activity).findViewById(R.id.sellerAccount)
        assertEquals("Your seller account setup is not complete." to "Complete seller setup", seller.text(R.id.status) to seller.text(R.id.controlButton))
    }

    @Test
    fun newCardMakesTheCustomerAndEachFailureShowsItsMessage() = JabiRun().use { run ->
        val activity = run.startAs("marko", "marko123")
        (run.account(activity).cards().getChildAt(0) as ButtonPrimaryView).buttonView.performClick()
        // Marko has no cards yet, so the first child was the add item, and clicking it opened this
        // form.
        val form = run.waitScreen<NewBuyerFragment>(activity).requireView()
        fun enter(id: Int, text: String) = form.findViewById<EnterView>(id).type(text)
        form.press(R.id.addBuyer)
        // Submitting the empty form marks at least the card number and year as errors.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.cardNumber, R.id.cardYear).map { form.findViewById<BaseInputView>(it).errorView.visibility })
        // With a blank name the customer cannot be created, and the form reports this in a dialog.
        form.fillCard(" ", "4242424242424241")
        form.press(R.id.addBuyer)
        run.confirmDialog("Adding the card failed: Your customer account could not be created.")
        enter(R.id.customerName, "Marko Horvat")
        form.press(R.id.addBuyer)
        // With the name fixed the customer is created, but the card number is refused.
        run.confirmDialog("Adding the card failed: The card could not be registered.")
        // Read now so the last check looks at this same customer's cards.
        val customer = run.server.inspect { it.account("marko")!!.customerId }
        enter(R.id.cardNumber, "5555555555554444")
        // A socket closed at once leaves its port with no listener, and Config.baseUrl reads this
        // property on every use, so the next request fails to connect.
        System.setProperty("jabi.baseUrl", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        form.press(R.id.addBuyer)
        run.confirmDialog("Adding the card failed: The card could not be added to your account.")
        System.setProperty("jabi.baseUrl", run.server.baseUrl)
        form.press(R.id.addBuyer)
        run.confirmDialog("Your card was added.")
        val cards = run.waitScreen<AccountFragment>(activity).requireView().cards()
        assertEquals("Card ending in 4444", cards.getChildAt(0).text(R.id.cardText))
        // Exactly one card is on the customer, so the earlier failed presses stored none on it.
        assertEquals(listOf("mastercard 4444"), run.server.inspect { s -> s.customer(customer)!!.cards.map { "${it.brand} ${it.last4}" } })
    }

    @Test
    fun leavingBeforeTheAnswerCrashesNothing() = JabiRun().use { run ->
        val crashes = ArrayList<Throwable>()
        // The default handler is swapped for one that records crashes from any thread, and the
        // finally block restores it.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val activity = run.startAs("ivan", "ivan123")
            // The server answers only after the user has gone back from the screen that asked.
            fun pressAndLeave(screen: View, button: Int) = run.server.inspect {
                screen.press(button)
                activity.onBackPressedDispatcher.onBackPressed()
                // run.idle lets the back navigation take effect while the server's answer is still
                // pending.
                run.idle()
            }
            pressAndLeave(run.account(activity).findViewById(R.id.sellerAccount), R.id.action)
            // Waits until the server has stored a seller id, so the first answer has gone out
            // after the user left.
            run.waitFor { run.server.inspect { it.account("ivan")!!.sellerId.ifEmpty { null } } }
            (run.account(activity).cards().getChildAt(0) as ButtonPrimaryView).buttonView.performClick()
            val form = run.waitScreen<NewBuyerFragment>(activity).requireView()
            form.fillCard("Ivan Kovač", "5555555555554444")
            pressAndLeave(form, R.id.addBuyer)
            run.waitFor { run.server.inspect { s -> s.customer(s.account("ivan")!!.customerId)?.cards?.firstOrNull() } }
            Thread.sleep(500) // the answer's callback ends after the server has stored the card
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
