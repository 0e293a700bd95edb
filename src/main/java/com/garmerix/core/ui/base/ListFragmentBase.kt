/*
 * Base for screens built around a ListView. After BaseFragment inflates the layout, this class
 * finds the list. After the view is created, it starts the list's loading and then asks the
 * subclass, through setAdapter, to supply the adapter. The list reference lasts only as long as
 * the view.
 */
package com.garmerix.core.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import com.garmerix.core.R
import com.garmerix.core.controls.ListView

abstract class ListFragmentBase (
    viewModelClass: Class<out ViewModel>,
    fragmentResource: Int = R.layout.fragment_list
) : BaseFragment(viewModelClass, fragmentResource) {

    var listView: ListView? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The list lookup depends on root, which the parent sets here. That is why super must run
        // first.
        super.onCreateView(inflater, container, savedInstanceState)
        listView = root?.findViewById(R.id.fragmentList)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after BaseFragment's setMenus. Loading starts on the list before the subclass's
        // setAdapter, and nothing happens if the layout has no fragmentList view.
        listView?.startLoading()
        setAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listView = null
    }

    abstract fun setAdapter()
}
