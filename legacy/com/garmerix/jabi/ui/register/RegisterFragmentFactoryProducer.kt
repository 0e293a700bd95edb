/*
 * Returns the hosting activity's default view model factory, so view models are built as the
 * activity would build them.
 */
package com.garmerix.jabi.ui.register

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class RegisterFragmentFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
