/*
 * Adds a floating add button to the list screen. The default layout contains both the list and the
 * button. After the parent chain inflates the layout and finds the list, this class finds the
 * button and sends its clicks to addClick, which subclasses implement.
 */
package com.garmerix.core.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import com.garmerix.core.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

abstract class ListAddFragmentBase (
    viewModelClass: Class<out ViewModel>,
    fragmentResource: Int = R.layout.fragment_list_widh_add
) : ListFragmentBase(viewModelClass, fragmentResource) {

    var fabView: FloatingActionButton? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // If the layout has no view with this id, fabView stays null and no click handler is
        // attached.
        fabView = root?.findViewById(R.id.fragmentAddNew)
        fabView?.setOnClickListener {
            addClick()
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fabView = null
    }

    abstract fun addClick()
}
