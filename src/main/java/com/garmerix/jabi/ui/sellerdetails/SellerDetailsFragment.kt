/*
 * Shows three amounts of a seller's funds: available, instant available and pending. onViewCreated
 * first fills them from the seller account already held in the shared view model, then asks the
 * server. A parsed answer replaces both the view model's funds and the shown values, so the
 * numbers can change right after the screen opens. The three views are held from onCreateView
 * until onDestroyView nulls them, and every write to them goes through a safe call.
 */
package com.garmerix.jabi.ui.sellerdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garmerix.core.controls.LabelValueView
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.Utils
import com.garmerix.jabi.R
import com.garmerix.jabi.data.Funds
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.viewmodels.JabiViewModel
import com.garmerix.core.R as CoreR

/**
 * The seller's funds: the ones held with the seller account at once, then the server's.
 */
class SellerDetailsFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_seller_details) {

    private var availableView: LabelValueView? = null
    private var instantAvailableView: LabelValueView? = null
    private var pendingView: LabelValueView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        availableView = root?.findViewById(R.id.fundsAvailable)
        instantAvailableView = root?.findViewById(R.id.fundsInstantAvailable)
        pendingView = root?.findViewById(R.id.fundsPending)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (sharedViewModel as JabiViewModel).sellerAccount.value?.let { setFunds(it.funds) }

        showLoading(true)
        (sharedViewModel as JabiViewModel).client.getFunds({ response ->
            executeOnMainThread {
                if (GarmeRixParser.isValid(response)) {
                    try {
                        // The response is parsed before anything is changed, so a null or throwing
                        // parse leaves the cached funds untouched.
                        val funds = JabiParser.getFunds(response, requireContext())
                        if (funds != null) {
                            (sharedViewModel as JabiViewModel).sellerAccount.value?.funds = funds
                            setFunds(funds)
                        } else {
                            // A valid response that parses to null funds shows the general error
                            // instead of amounts.
                            setError(getString(CoreR.string.error_general))
                        }
                    } catch (_: EncryptionException) {
                        // An EncryptionException while parsing sends the user back to the start
                        // screen rather than showing an error.
                        navigateToStart()
                    }
                } else {
                    setError(getString(CoreR.string.error_general))
                }
                showLoading(false)
            }
        }, {
            executeOnMainThread { setError(getString(CoreR.string.error_network)) }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment does not keep the destroyed view hierarchy. A late server answer
        // then writes to no view.
        availableView = null
        instantAvailableView = null
        pendingView = null
    }

    private fun setFunds(funds: Funds) {
        // Each amount goes through the currency string, so 300.0 shows as "300.00 €", as the
        // account tests expect.
        availableView?.init(getString(R.string.fragment_seller_details_available), Utils.getAmountText(funds.available, requireContext()))
        instantAvailableView?.init(getString(R.string.fragment_seller_details_instant_available), Utils.getAmountText(funds.instantAvailable, requireContext()))
        pendingView?.init(getString(R.string.fragment_seller_details_pending), Utils.getAmountText(funds.pending, requireContext()))
    }
}
