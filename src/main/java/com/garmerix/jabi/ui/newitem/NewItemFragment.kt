/*
 * Builds the screen for creating a listing, with title, price, description, quantity and up to 10
 * images from the gallery or camera. Each input writes its value straight into viewModel, and
 * those stored values prefill the inputs whenever the view is rebuilt. Pressing publish runs
 * buttonAction, which validates all inputs and builds a JabiItem, then passes it to publishAction
 * for upload. Upload callbacks switch to the main thread, show a result dialog and clear the
 * loading indicator. Subclasses can override initImagesView and publishAction.
 */
package com.garmerix.jabi.ui.newitem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts

import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.core.data.WebImage
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.ImageUtil
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.JabiImageSelectorView
import com.garmerix.jabi.controls.dialogs.PublishErrorDialog
import com.garmerix.jabi.controls.dialogs.PublishOkDialog
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.viewmodels.JabiViewModel

import java.util.Date

open class NewItemFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_newitem) {

    /**
     * Created with the fragment object, so typed values outlive view rebuilds and refill the
     * inputs in onViewCreated.
     */
    val viewModel = NewItemViewModel()

    var publishButtonView: ButtonPrimaryView? = null
        private set

    var imagesInputView: JabiImageSelectorView? = null
        private set

    private var newItemTitleView: EnterView? = null

    private var newItemPriceView: EnterView? = null

    private var newItemDescriptionView: EnterView? = null

    private var newItemQuantityView: EnterView? = null



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // All lookups go through root; if it is null every reference stays null, and later safe
        // calls on them do nothing.
        publishButtonView = root?.findViewById(R.id.buttonPublish)
        imagesInputView = root?.findViewById(R.id.imagesInput)
        newItemTitleView = root?.findViewById(R.id.newItemTitle)
        newItemPriceView = root?.findViewById(R.id.newItemPrice)
        newItemDescriptionView = root?.findViewById(R.id.newItemDescription)
        newItemQuantityView = root?.findViewById(R.id.newItemQuantity)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button only validates and builds the item here; publishAction is called only when
        // buttonAction finds every input valid.
        publishButtonView?.init(getString(R.string.fragment_new_item_button)) {
            buttonAction { jabiItem ->
                publishAction(jabiItem)
            }
        }

        initImagesView()

        newItemTitleView?.init(getString(R.string.fragment_newitem_item_title), viewModel.title){
            newValue -> viewModel.title = newValue
        }

        newItemPriceView?.init(getString(R.string.fragment_newitem_item_price), viewModel.price.toString(), useDecimal = true) {
            newValue -> viewModel.price = newValue.toDoubleOrNull()?: 0.0
        }

        newItemDescriptionView?.init(getString(R.string.fragment_newitem_item_description), viewModel.description, multiLines = true) {
                newValue -> viewModel.description = newValue
        }

        newItemQuantityView?.init(getString(R.string.fragment_newitem_item_quantity), viewModel.quantity.toString(), useNumbers = true) {
            // Non-integer text such as "2.5" is stored as quantity 0.
            newValue -> viewModel.quantity = newValue.toIntOrNull()?: 0
        }
    }

    /**
     * Clears references to views that are now destroyed; viewModel keeps the entered values for
     * the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        publishButtonView = null
        imagesInputView = null
        newItemTitleView = null
        newItemPriceView = null
        newItemDescriptionView = null
        newItemQuantityView = null
    }

    /**
     * Registered as a property initializer so registration happens while the fragment is
     * constructed, before it starts, as the Activity Result API requires.
     */
    val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris ->
        if (uris.isNotEmpty()) {
            imagesInputView?.let { view ->
                val currentSize = view.images.size
                // For example, with 7 images already present and 5 picked, remainingSlots is 3, so
                // only the first 3 are added and the limit message follows.
                val remainingSlots = 10 - currentSize

                if (remainingSlots <= 0) {
                    val message = getString(R.string.control_image_selector_max_reached)
                    showMessage(message)
                    return@registerForActivityResult
                }
                // take keeps the picker's order and drops the excess.
                val safeUris = uris.take(remainingSlots)

                val images = ArrayList(safeUris.map { uri ->
                    WebImage(
                        itemId = 0,
                        id = 0,
                        source = ImageUtil.uriToBitmap(uri, requireContext())
                    )
                })

                view.addImages(images)

                // Tells the user that some picked images were left out.
                if (uris.size > remainingSlots) {
                    val message = getString(R.string.control_image_selector_max_reached)
                    showMessage(message)
                }
            }
        }
    }

    /**
     * The photo is read from the view's cameraUri; if that is null, nothing is added.
     */
    val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            imagesInputView?.let { view ->
                view.cameraUri?.let { uri ->
                    if (view.images.size < 10) {
                        view.addImage(WebImage(itemId = 0, id = 0, source = ImageUtil.uriToBitmap(uri, requireContext())))
                    } else {
                        val message = getString(R.string.control_image_selector_max_reached)
                        showMessage(message)
                    }
                }
            }
        }
    }

    open fun initImagesView(){
        imagesInputView?.init(galleryLauncher, cameraLauncher)
    }

    fun buttonAction(action: (JabiItem) -> Unit){
        // Clears any earlier error before validating again.
        setError(null)

        // Each validateInput runs before the results are combined, so every invalid field can
        // report itself. A missing view counts as valid.
        val titleValid = newItemTitleView?.validateInput()?: true
        val priceValid = newItemPriceView?.validateInput()?: true
        val descriptionValid = newItemDescriptionView?.validateInput()?: true
        val quantityValid = newItemQuantityView?.validateInput()?: true
        val imagesValid = imagesInputView?.validateInput()?: true

        if((titleValid) && (priceValid) && (descriptionValid) && (quantityValid) && (imagesValid)) {

            // Loading stays on until a publishAction callback turns it off.
            showLoading(true)

            // Needs a logged user; a null loggedUser value throws at the !! while the item is
            // built.
            val newItem = JabiItem(
                title = viewModel.title,
                description = viewModel.description,
                quantity = viewModel.quantity,
                price = viewModel.price,
                publishDate = Date(),
                images = imagesInputView?.images?: arrayListOf(),
                creatorId = (getSharedViewModel() as JabiViewModel).loggedUser.value!!.id,
                id = viewModel.id,
                sellerId = (getSharedViewModel() as JabiViewModel).loggedUser.value!!.sellerId
            )

            action(newItem)
        }
    }

    /**
     * Sends the item through the shared client. A valid, parsable response stores the returned
     * images, sets refreshItems so item lists reload, and shows a dialog that navigates back.
     */
    open fun publishAction(jabiItem: JabiItem){
        (getSharedViewModel() as JabiViewModel).client.uploadItem(jabiItem, responseAction = { response ->
            executeOnMainThread {
                if(GarmeRixParser.isValid(response)){
                    try {
                        val item = JabiParser.getJabiItem(response, requireContext())
                        // A valid response that parses to no item is shown as a general error.
                        if (item != null) {
                            (getSharedViewModel() as JabiViewModel).database?.addImages(item.images)
                            (getSharedViewModel() as JabiViewModel).refreshItems = true
                            val message = getString(R.string.dialog_publish_ok_message)
                            val dialog = PublishOkDialog(message = message, action = {
                                navigateBack()
                            })
                            dialog.showDialog(requireActivity())
                        } else {
                            val message = getString(com.garmerix.core.R.string.error_general)
                            val dialog = PublishErrorDialog(message)
                            dialog.showDialog(requireActivity())
                        }
                    } catch (_: EncryptionException) {
                        // An encryption failure while parsing sends the user to the start screen
                        // instead of showing a dialog.
                        navigateToStart()
                    }
                } else {
                    val message = getString(com.garmerix.core.R.string.error_general)
                    val dialog = PublishErrorDialog(message)
                    dialog.showDialog(requireActivity())
                }
                // Runs after every response branch, including the caught exception, so loading is
                // always cleared.
                showLoading(false)
            }
        }, failureAction = { _ ->
            executeOnMainThread {
                // Network failures get their own message, separate from the general error for
                // invalid responses.
                val message = getString(com.garmerix.core.R.string.error_network)
                val dialog = PublishErrorDialog(message)
                dialog.showDialog(requireActivity())
                showLoading(false)
            }
        })
    }

    companion object
}
