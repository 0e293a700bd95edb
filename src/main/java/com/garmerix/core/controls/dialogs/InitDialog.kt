/*
 * Builds a non-cancellable warning whose title and text depend on an InitResponse, and whose
 * single button ends the activity and removes its task. VERSION_NOT_FOUND, ERROR and NETWORK share
 * one title but get different messages.
 */
package com.garmerix.core.controls.dialogs

import com.garmerix.core.R
import com.garmerix.core.enums.InitResponse

class InitDialog(
    private val type: InitResponse
): WarningDialog({ }) {

    override val title: String
        get() = when (type) {
            InitResponse.UPDATE_NEEDED -> getString(R.string.dialog_init_title_update_needed)
            InitResponse.VERSION_NOT_FOUND,
            InitResponse.ERROR,
            InitResponse.NETWORK -> getString(R.string.dialog_init_title_error)
            InitResponse.MAINTENANCE -> getString(R.string.dialog_init_title_maintenance)
            else -> throw IllegalStateException("Illegal Init response")
        }

    override fun setMessage() {
        warningView.text = when (type) {
            InitResponse.UPDATE_NEEDED -> getString(R.string.dialog_init_text_update_needed)
            InitResponse.VERSION_NOT_FOUND -> getString(R.string.dialog_init_text_version_not_found)
            InitResponse.ERROR -> getString(R.string.dialog_init_text_error)
            InitResponse.NETWORK -> getString(R.string.error_network)
            InitResponse.MAINTENANCE -> getString(R.string.dialog_init_text_maintenance)
            else -> throw IllegalStateException("Illegal Init response")
        }
    }

    override fun setPositiveButton() {
        builder.setPositiveButton(getString(R.string.dialog_init_button)) { _, _ ->
            requireActivity().finishAndRemoveTask()
        }
    }
}
