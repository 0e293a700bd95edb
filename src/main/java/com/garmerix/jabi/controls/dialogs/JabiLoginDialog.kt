/*
 * Adapts the shared login dialog: the credentials and a locally stored token go to the view
 * model's client, and a successful response is parsed into login data that marks the user as
 * logged in and fills the view model.
 */
package com.garmerix.jabi.controls.dialogs

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.garmerix.core.controls.dialogs.LoginDialog
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.storage.JabiLocalStorage
import com.garmerix.jabi.viewmodels.JabiViewModel
import okhttp3.Response

class JabiLoginDialog(
    private val viewModel: JabiViewModel,
    private val jabiContext: Context,
    private val loadingAction: (Boolean) -> Unit,
    error: String? = null
) : LoginDialog(viewModel, jabiContext, loadingAction, error) {

    override fun login(
        username: String,
        password: String,
        responseAction: (Response) -> Unit,
        failureAction: (Exception) -> Unit
    ) {
        // With no stored token, an empty string is sent in its place.
        val token = JabiLocalStorage.getLocalToken(jabiContext) ?: ""
        viewModel.client.login(
            username,
            password,
            token,
            responseAction,
            failureAction
        )
    }

    /**
     * Replaces this dialog with a new instance that carries the error; the context must be a
     * FragmentActivity, or the cast throws.
     */
    override fun showNewLoginDialog(errorMessage: String) {
        JabiLoginDialog(
            viewModel,
            jabiContext,
            loadingAction,
            errorMessage
        ).showDialog(jabiContext as FragmentActivity)
    }

    override fun parseResponse(response: Response) {
        val data = JabiParser.getLoginData(response, jabiContext)
        setLogged(data.user)
        jabiContext as FragmentActivity
        //Store the login data in the view model on the UI thread
        jabiContext.runOnUiThread {
            viewModel.setTopPicks(data.topPicks)
            viewModel.setSellerAccount(data.sellerAccount)
            viewModel.setBuyerCards(data.buyerCards)
            // The default card is matched by payment method id against the logged user's default,
            // and the selection is null when no card matches.
            viewModel.setSelectedBuyerCard(
                data.buyerCards.find { it.paymentMethodId == viewModel.loggedUser.value?.defaultPaymentMethodId })
        }
    }

}
