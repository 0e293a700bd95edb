/*
 * Lists the logged-in user's own items and lets eligible sellers add new ones. On view creation it
 * shows loading, sets the add button's visibility, and requests the items for the user's id. On
 * the main thread, valid responses are parsed into the local MyItemsViewModel and bound to the
 * list; other responses and failures put an error text in its place. Tapping an item opens the
 * edit screen with that item in the bundle.
 */
package com.garmerix.jabi.ui.myitems

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.garmerix.core.R.string
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.base.ListAddFragmentBase
import com.garmerix.jabi.R
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.ui.home.HomeAdapter
import com.garmerix.jabi.viewmodels.JabiViewModel

class MyItemsFragment: ListAddFragmentBase(JabiViewModel::class.java) {

    private val viewModel = MyItemsViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When nobody is logged in, userId is null, and it is still passed to getItems.
        val userId = (sharedViewModel as JabiViewModel).loggedUser.value?.id

        showLoading(true)

        // Only sellers who completed onboarding can add new items
        (sharedViewModel as JabiViewModel).loggedUser.value?.run {
            // Comparing with == true treats a missing seller account the same as one that has not
            // finished onboarding.
            if (isSeller && (sharedViewModel as JabiViewModel).sellerAccount.value?.onboardingCompleted == true)
                fabView?.visibility = View.VISIBLE
            else
                fabView?.visibility = View.GONE
        } ?: run {
            fabView?.visibility = View.GONE
        }

        (sharedViewModel as JabiViewModel).client.getItems(userId = userId,
            responseAction = { response ->
                executeOnMainThread {
                    if (GarmeRixParser.isValid(response)) {
                        viewModel.setMyItems(JabiParser.getJabiItems(response))
                        setAdapter()
                    }
                    else {
                        listView?.setText(getString(string.error_general))
                    }

                    showLoading(false)
                }
            },
            failureAction = {
                executeOnMainThread {
                    listView?.setText(getString(string.error_network))
                    showLoading(false)
                }
            }
        )
    }

    override fun setAdapter() {
        // The !! cannot fail here, because myItems starts as an empty list and setMyItems only
        // accepts non-null lists.
        listView?.setAdapter(HomeAdapter(viewModel.myItems.value!!, requireActivity(), sharedViewModel as JabiViewModel,
            { jabiItem -> findNavController().navigate(R.id.action_to_Edit, bundleOf("SelectedJabiItem" to jabiItem)) }),
            getString(R.string.fragment_myitems_empty_list))
    }

    override fun addClick() {
        findNavController().navigate(R.id.action_to_NewItem)
    }
}
