/*
 * Publish error dialog that overrides only the title, leaving message display to the base warning
 * error dialog.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.core.controls.dialogs.WarningErrorDialog
import com.garmerix.jabi.R

class PublishErrorDialog(errorMessage: String) : WarningErrorDialog(errorMessage) {

    override val title: String
        get() = getString(R.string.dialog_publish_title)
}
