/*
 * Returns the activity's ViewModelStore, so view models looked up through it outlive this
 * fragment's own scope.
 */
package com.garmerix.jabi.ui.register

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class RegisterFragmentStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
