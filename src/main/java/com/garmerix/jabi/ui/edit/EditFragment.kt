/*
 * Reuses the new-item screen to edit an existing item. The item passed in the arguments is loaded
 * into the view model before the base class builds the view, and the publish button is relabelled.
 * Publishing sends an update through the shared client instead of creating an item. Both callbacks
 * switch to the main thread; a valid, parsed response replaces the item's images in the local
 * database and sets refreshItems, while failures show an error dialog.
 */
package com.garmerix.jabi.ui.edit

import android.os.Bundle
import android.view.View
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.utils.Utils
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.dialogs.PublishErrorDialog
import com.garmerix.jabi.controls.dialogs.PublishOkDialog
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.ui.newitem.NewItemFragment
import com.garmerix.jabi.viewmodels.JabiViewModel
import java.io.IOException
import java.util.Date
import okhttp3.Response

class EditFragment : NewItemFragment() {

    /**
     * Builds a JabiItem from the view model's current fields so the image selector starts with the
     * item's existing images. The date is always the current time, and the logged-in user must be
     * present or the !! throws.
     */
    override fun initImagesView() {
        // add the item images to the image selector view
        val item = JabiItem(
            viewModel.title,
            viewModel.description,
            viewModel.quantity,
            viewModel.price,
            Date(),
            viewModel.images,
            (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
            viewModel.id,
            ""
        )
        // The selector gets the gallery and camera launchers so added photos go into the same
        // view.
        imagesInputView?.init(
            galleryLauncher,
            cameraLauncher,
            item,
            sharedViewModel as JabiViewModel
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showLoading(true)

        // get selected item
        val selectedItem: JabiItem? = Utils.getArgument(
            arguments,
            "SelectedJabiItem",
            JabiItem::class.java
        )
        // Runs before super.onViewCreated, so the view model already holds the item when the base
        // class sets up its views; without the argument the view model is left unchanged.
        selectedItem?.let { item ->
            viewModel.setJabiItem(item)
        }

        // init view
        super.onViewCreated(view, savedInstanceState)

        // edit text for button
        publishButtonView?.setText(getString(R.string.fragment_edit_button))

        showLoading(false)
    }

    override fun publishAction(item: JabiItem) {
        // publish item update
        (sharedViewModel as JabiViewModel).client.updateItem(
            item,
            { response: Response ->
                executeOnMainThread {
                    // An invalid response skips parsing and shows the general error dialog.
                    if (GarmeRixParser.isValid(response)) {
                        try {
                            // check status
                            val jabiItem = JabiParser.getJabiItem(response, requireContext())
                            // A null parse result counts as a failure even though the response was
                            // valid.
                            if (jabiItem != null) {
                                // update item in local database
                                (sharedViewModel as JabiViewModel).database?.deleteImagesFromItem(
                                    jabiItem.id
                                )
                                (sharedViewModel as JabiViewModel).database?.addImages(jabiItem.images)

                                (sharedViewModel as JabiViewModel).refreshItems = true

                                // if ok show completed operation dialog
                                PublishOkDialog(
                                    getString(R.string.dialog_publish_edit_ok_message)
                                ) {
                                    // Navigation back happens only from the OK dialog's callback,
                                    // after the user dismisses it.
                                    navigateBack()
                                }.showDialog(requireActivity())
                            } else {
                                // error, show error dialog
                                PublishErrorDialog(
                                    getString(com.garmerix.core.R.string.error_general)
                                ).showDialog(requireActivity())
                            }
                        } catch (e: EncryptionException) {
                            // After this navigation, execution still reaches showLoading(false)
                            // below.
                            navigateToStart()
                        }
                    } else {
                        // error, show error dialog
                        PublishErrorDialog(
                            getString(com.garmerix.core.R.string.error_general)
                        ).showDialog(requireActivity())
                    }
                    // Reached after every branch of the response handling, including the
                    // EncryptionException case.
                    showLoading(false)
                }
            },
            { _: IOException ->
                executeOnMainThread {
                    // show error dialog
                    PublishErrorDialog(
                        getString(com.garmerix.core.R.string.error_network)
                    ).showDialog(requireActivity())
                    // A network failure shows a network-specific message instead of the general
                    // error.
                    showLoading(false)
                }
            }
        )
    }
}
