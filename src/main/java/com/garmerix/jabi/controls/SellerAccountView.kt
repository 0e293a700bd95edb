/*
 * Shows a seller account's state as either a balance or a status text, with one action button. A
 * null account and an account with incomplete onboarding each show their own status text and a
 * button that runs the caller's action. A completed account shows the balance, and its button goes
 * to seller details. setBalance and setText switch visibility so that only one of the status and
 * balance areas shows.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.findNavController
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.jabi.R
import com.garmerix.jabi.data.Funds
import com.garmerix.jabi.data.SellerAccount

class SellerAccountView(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs) {
    /**
     * With this view as root, the inflated layout is attached immediately, so the child lookups
     * below succeed during construction.
     */
    val root = inflate(context, R.layout.control_seller_account, this)
    val statusView = root.findViewById<TextView>(R.id.status)
    val balanceView = root.findViewById<View>(R.id.balance)
    val balanceValueView = root.findViewById<TextView>(R.id.balance_value)
    val actionButton = root.findViewById<ButtonPrimaryView>(R.id.action)

    fun init(sellerAccount: SellerAccount?, action: () -> Unit) {
        if (sellerAccount != null) {
            if (sellerAccount.onboardingCompleted) {
                setBalance(sellerAccount.funds)

                val actionText = context.getString(R.string.control_seller_account_balance_details)
                setActionButton(actionText) {
                    // findNavController throws IllegalStateException if this view is not inside a
                    // navigation host.
                    findNavController().navigate(R.id.action_to_SellerDetails)
                }
            } else {
                setText(context.getString(R.string.control_seller_account_status_incomplete))

                val actionText = context.getString(R.string.control_seller_account_add_incomplete)
                setActionButton(actionText, action)
            }
        } else {
            setText(context.getString(R.string.control_seller_account_status_empty))

            val actionText = context.getString(R.string.control_seller_account_add)
            setActionButton(actionText, action)
        }
    }

    private fun setBalance(funds: Funds) {
        val balanceText = context.getString(com.garmerix.core.R.string.item_standard_currency)
        // The shown balance is available plus pending, so available 10 and pending 5 format as 15
        // in the currency string.
        val balance = String.format(balanceText, funds.available + funds.pending)
        balanceValueView.text = balance

        balanceView.visibility = View.VISIBLE
        statusView.visibility = View.GONE
    }

    private fun setText(text: String) {
        statusView.text = text

        statusView.visibility = View.VISIBLE
        balanceView.visibility = View.GONE
    }

    /**
     * Calling this again re-initialises the button with the new text and action.
     */
    fun setActionButton(text: String, action: () -> Unit) {
        actionButton.init(text) {
            action()
        }
    }
}
