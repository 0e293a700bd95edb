/*
 * Shows the JabiItem passed in the fragment arguments and, when a user is logged in, offers buy
 * and message buttons. The message button either opens the existing conversation for this item or
 * asks for an offer value. The offer is then sent through the client. A valid response is parsed
 * into a conversation, merged into the view model and stored in the database, and the screen
 * navigates to it. View references live only between onCreateView and onDestroyView.
 */
package com.garmerix.jabi.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.ButtonSecondaryView
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.Utils
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.JabiImageSlideView
import com.garmerix.jabi.controls.dialogs.EnterValueDialog
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.Message
import com.garmerix.jabi.enums.OfferType
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.viewmodels.JabiViewModel

/**
 * The view fields are nullable and reached only through safe calls, because they are set in
 * onCreateView and cleared in onDestroyView.
 */
class DetailsFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_details) {

    var imagesView: JabiImageSlideView? = null
    var nameView: TextView? = null
    var priceView: TextView? = null
    var buyView: ButtonPrimaryView? = null
    var messageView: ButtonSecondaryView? = null
    var descriptionView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The lookups run on root after super.onCreateView returns. If root is null, every view
        // field stays null.
        super.onCreateView(inflater, container, savedInstanceState)
        imagesView = root?.findViewById(R.id.images)
        nameView = root?.findViewById(R.id.detailsName)
        priceView = root?.findViewById(R.id.detailsPrice)
        buyView = root?.findViewById(R.id.detailsPurchase)
        messageView = root?.findViewById(R.id.detailsMessage)
        descriptionView = root?.findViewById(R.id.detailsDescription)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading is turned on before setup and off again at the end, even when the item argument
        // is missing and nothing is filled in.
        showLoading(true)
        // When no item is found under this key, the whole block below is skipped and the screen
        // stays empty.
        val item = Utils.getArgument(arguments, "SelectedJabiItem", JabiItem::class.java)

        item?.let { jabiItem ->
            imagesView?.init(jabiItem, sharedViewModel as JabiViewModel)
            nameView?.text = jabiItem.name
            val priceText = Utils.getAmountText(jabiItem.price, requireContext())
            priceView?.text = priceText
            descriptionView?.text = jabiItem.description

            // Buy and message actions are shown only for a logged-in user. Otherwise both buttons
            // are hidden in the else branch.
            if (sharedViewModel.loggedUser.value != null) {
                buyView?.let { button ->
                    button.visibility = View.VISIBLE
                    button.init(getString(R.string.fragment_details_buy)) {
                        // The fragment's own arguments bundle is forwarded unchanged, so the
                        // confirm screen receives the same item.
                        findNavController().navigate(R.id.action_to_ConfirmBuy, arguments)
                    }
                }

                messageView?.let { button ->
                    button.visibility = View.VISIBLE
                    // Conversation about this item between the logged user and the seller, in either direction
                    val existingConversation = (sharedViewModel as JabiViewModel).conversations.value?.firstOrNull { conversation ->
                        (conversation.userTo.id == sharedViewModel.loggedUser.value!!.id &&
                            conversation.userFrom.id == jabiItem.userId &&
                            conversation.item.id == jabiItem.id) ||
                            (conversation.userFrom.id == sharedViewModel.loggedUser.value!!.id &&
                                conversation.userTo.id == jabiItem.userId &&
                                conversation.item.id == jabiItem.id)
                    }
                    // The label and action depend on the lookup. An existing conversation is
                    // simply opened; otherwise the user is asked to enter an offer value.
                    if (existingConversation != null) {
                        button.init(getString(R.string.fragment_details_messages)) {
                            navigateToConversation(existingConversation)
                        }
                    } else {
                        button.init(getString(R.string.fragment_details_send_offer)) {
                            val dialog = EnterValueDialog(requireContext(), false) { value ->
                                val userId = sharedViewModel.loggedUser.value!!.id
                                // Both ids are left at 0L, the text is empty and the entered value
                                // rides on an OFFER message. What the screen uses afterwards is
                                // the conversation parsed from the response.
                                val message = Message(0L, 0L, userId, "", OfferType.OFFER, value)
                                sendMessage(jabiItem, message)
                            }
                            dialog.showDialog(requireActivity())
                        }
                    }
                }
            } else {
                buyView?.let { button ->
                    button.visibility = View.GONE
                }
                messageView?.let { button ->
                    button.visibility = View.GONE
                }
            }
        }
        showLoading(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        imagesView = null
        nameView = null
        priceView = null
        buyView = null
        messageView = null
        descriptionView = null
    }

    fun sendMessage(item: JabiItem, message: Message) {
        // Loading is turned off again in the success and failure paths, except after an
        // EncryptionException, which goes to the start screen instead.
        showLoading(true)
        (sharedViewModel as JabiViewModel).client.sendMessage(sharedViewModel.loggedUser.value!!.id, item, message,
            { response ->
                executeOnMainThread {
                    try {
                        // An invalid response and a response that cannot be parsed into a
                        // conversation both end in the same error message.
                        val checkedResponse = if (GarmeRixParser.isValid(response)) response else null
                        checkedResponse?.let { rsp ->
                            val newConversation = JabiParser.getConversation(rsp, requireContext())
                            newConversation?.let { conversation ->
                                val conversationList = (sharedViewModel as JabiViewModel).updateConversations(arrayListOf(conversation))
                                (sharedViewModel as JabiViewModel).database!!.updateConversations(conversationList)
                                navigateToConversation(conversation)
                            } ?: showMessage(getString(R.string.fragment_conversation_error))
                        } ?: showMessage(getString(R.string.fragment_conversation_error))
                        showLoading(false)
                    } catch (_: EncryptionException) {
                        // On EncryptionException the fragment leaves for the start screen without
                        // calling showLoading(false).
                        navigateToStart()
                    }
                }
            },
            { _ ->
                executeOnMainThread {
                    // The failure callback ignores its argument and shows the generic conversation
                    // error.
                    showMessage(getString(R.string.fragment_conversation_error))
                    showLoading(false)
                }
            }
        )
    }

    fun navigateToConversation(conversation: Conversation) {
        // The conversation screen reads its data from the "SelectedConversation" key in this
        // bundle.
        val args = bundleOf("SelectedConversation" to conversation)
        findNavController().navigate(R.id.action_to_Message, args)
    }
}
