/*
 * A search screen built on HomeFragment with its own layout. Text typed into the SearchView is
 * stored in FilterViewModel, and the search button is enabled only while that text is non-empty.
 * Submitting the query or pressing the button sets refreshItems and opens the results screen with
 * the query. A two-column grid shows the shared view model's top picks, and tapping one opens its
 * details. View references are cleared in onDestroyView.
 */
package com.garmerix.jabi.ui.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.controls.ButtonSecondaryView
import com.garmerix.jabi.R
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.ui.home.HomeAdapter
import com.garmerix.jabi.ui.home.HomeFragment
import com.garmerix.jabi.viewmodels.JabiViewModel

class FilterFragment : HomeFragment(
    JabiViewModel::class.java,
    R.layout.fragment_filter
) {

    private var searchView: SearchView? = null
    private var topPicksView: RecyclerView? = null
    private var buttonView: ButtonSecondaryView? = null

    /**
     * Created directly with the fragment rather than obtained from a provider, so the query lives
     * only as long as this fragment instance.
     */
    private val viewModel = FilterViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call inflates root, which the lookups below read from.
        super.onCreateView(inflater, container, savedInstanceState)

        // view
        searchView = root?.findViewById(R.id.search)
        topPicksView = root?.findViewById(R.id.topPicks)
        buttonView = root?.findViewById(R.id.button)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // check when text change
        if (searchView != null) {
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // A null query is ignored, but true is still returned to mark the submit as
                    // handled.
                    query?.let {
                        navigateToResults(it)
                    }
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    viewModel.setQuery(newText)
                    // Returning false leaves the SearchView's default handling of text changes in
                    // place.
                    return false
                }
            })
        }

        // button
        buttonView!!.init(getString(com.garmerix.core.R.string.search)) {
            navigateToResults(viewModel.query.value)
        }
        // Starts disabled; the observer below enables it when the query is non-empty, so "" gives
        // disabled and "a" gives enabled.
        buttonView!!.setState(false)
        viewModel.query.observe(viewLifecycleOwner) {
            buttonView!!.setState(it != null && it.isNotEmpty())
        }

        setTopPicks()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        searchView = null
        topPicksView = null
        buttonView = null
    }

    /**
     * Overridden to do nothing; this screen builds its only adapter in setTopPicks.
     */
    override fun setAdapter() {
        // do nothing
    }

    /**
     * Setting refreshItems before navigating makes the shared state ask for fresh items for this
     * query.
     */
    private fun navigateToResults(query: String?) {
        (sharedViewModel as JabiViewModel).refreshItems = true

        // navigate to results
        val args = bundleOf(
            "Query" to query
        )
        findNavController().navigate(R.id.action_to_Results, args)
    }

    private fun setTopPicks() {
        // grid
        topPicksView?.layoutManager = object : GridLayoutManager(requireContext(), 2) {
            // Vertical scrolling is turned off for the two-column grid.
            override fun canScrollVertically() = false
        }

        // list live data
        (sharedViewModel as JabiViewModel).topPicks.observe(viewLifecycleOwner) {
            // Each new top-picks list replaces the whole adapter.
            topPicksView?.adapter = HomeAdapter(
                it,
                requireActivity(),
                sharedViewModel as JabiViewModel
            ) { item: JabiItem ->
                // navigate to details
                val args = bundleOf(
                    "SelectedJabiItem" to item
                )
                findNavController().navigate(R.id.action_to_Details, args)
            }
        }
    }
}
