/*
 * Shows search results in the base list view. setAdapter either fills the list from the held items
 * or, when none are held or a refresh is asked for, starts loadItems. A valid response stores the
 * items, clears the flag and calls setAdapter again, which this time builds the adapter.
 */
package com.garmerix.jabi.ui.results

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.garmerix.core.R.string
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.base.ListFragmentBase
import com.garmerix.jabi.R
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.ui.home.HomeAdapter
import com.garmerix.jabi.viewmodels.JabiViewModel

/**
 * Items found for the "Query" argument. They are kept while this fragment lives and loaded again
 * when the shared view model asks for refreshed items.
 */
class ResultsFragment : ListFragmentBase(JabiViewModel::class.java) {

    private var items: ArrayList<JabiItem>? = null

    override fun setAdapter() {
        val loadedItems = items
        // Both conditions send control to loadItems, which calls back into setAdapter once its
        // answer arrives.
        if (loadedItems == null || (sharedViewModel as JabiViewModel).refreshItems) {
            loadItems()
            return
        }

        // Tapping a result opens the details screen with the item passed as the SelectedJabiItem
        // argument.
        listView?.setAdapter(HomeAdapter(loadedItems, requireActivity(), sharedViewModel as JabiViewModel,
            { jabiItem -> findNavController().navigate(R.id.action_to_Details, bundleOf("SelectedJabiItem" to jabiItem)) }),
            getString(R.string.fragment_results_empty_list))
    }

    private fun loadItems() {
        (sharedViewModel as JabiViewModel).client.getItems(query = arguments?.getString("Query"),
            responseAction = { response ->
                executeOnMainThread {
                    if (GarmeRixParser.isValid(response)) {
                        items = JabiParser.getJabiItems(response)
                        (sharedViewModel as JabiViewModel).refreshItems = false
                        setAdapter()
                    }
                    else {
                        // An invalid response shows the general error and a request failure shows
                        // the network error. In both cases the held items stay as they were.
                        listView?.setText(getString(string.error_general))
                    }
                }
            },
            failureAction = {
                executeOnMainThread {
                    listView?.setText(getString(string.error_network))
                }
            }
        )
    }
}
