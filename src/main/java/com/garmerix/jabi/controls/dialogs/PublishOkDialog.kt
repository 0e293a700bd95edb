/*
 * Publish confirmation dialog whose message text comes from the caller rather than a string
 * resource, shown under a localized title.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.core.controls.dialogs.WarningDialog
import com.garmerix.jabi.R

class PublishOkDialog(val message: String, action: () -> Unit) : WarningDialog(action) {

    override val title: String
        get() = getString(R.string.dialog_publish_title)

    override fun setMessage() {
        warningView.text = message
    }
}
