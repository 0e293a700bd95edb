/*
 * Supplies CreationExtras for a view model lookup: the given producer's result when one is passed,
 * otherwise the hosting activity's defaults.
 */
package com.garmerix.jabi.ui.register

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class RegisterFragmentExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
