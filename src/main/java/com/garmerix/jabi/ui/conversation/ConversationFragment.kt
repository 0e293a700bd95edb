/*
 * Shows one conversation about an item as a message list, with the offer actions that fit its
 * latest message. The data comes either as a Conversation argument or is fetched by id through the
 * shared JabiViewModel's client. Both routes end in setUi, which fills the local view model, wires
 * the six buttons and builds the adapter. Whenever the message list changes, the offer type and
 * sender of the last message decide which buttons are visible. Offer, withdraw, cancel and reject
 * post a new message and append the parsed reply, while accept and buy navigate to a purchase
 * confirmation with the item and a pending message.
 */
package com.garmerix.jabi.ui.conversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.ButtonSecondaryView
import com.garmerix.core.controls.ListView
import com.garmerix.core.data.User
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.Utils
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.dialogs.EnterValueDialog
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.Message
import com.garmerix.jabi.enums.OfferType
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.viewmodels.JabiViewModel

/**
 * Every cast of sharedViewModel to JabiViewModel depends on JabiViewModel being the class handed
 * to BaseFragment here; it supplies both the logged user and the network client.
 */
class ConversationFragment : BaseFragment(
    JabiViewModel::class.java,
    R.layout.fragment_message
) {
    /**
     * Created together with the fragment instance, so the messages, item and conversation id it
     * holds last exactly as long as this fragment object.
     */
    private val viewModel = ConversationViewModel()
    private var listView: ListView? = null
    private var acceptButton: ButtonPrimaryView? = null
    private var buyButton: ButtonPrimaryView? = null
    private var offerButton: ButtonSecondaryView? = null
    private var withdrawButton: ButtonSecondaryView? = null
    private var cancelButton: ButtonSecondaryView? = null
    private var rejectButton: ButtonSecondaryView? = null

    //<editor-fold desc="Fragment life cycle" defaultstate="collapsed">
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // All lookups go through root, so they must run after super.onCreateView; if root is null,
        // every view reference stays null and the null-checked calls below do nothing.
        listView = root?.findViewById(R.id.fragmentList)

        acceptButton = root?.findViewById(R.id.acceptButton)
        buyButton = root?.findViewById(R.id.buyButton)
        offerButton = root?.findViewById(R.id.offerButton)
        withdrawButton = root?.findViewById(R.id.withdrawButton)
        cancelButton = root?.findViewById(R.id.cancelButton)
        rejectButton = root?.findViewById(R.id.rejectButton)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every action button starts hidden and only becomes visible once the message observer in
        // setUi has looked at the last message.
        acceptButton?.visibility = View.GONE
        buyButton?.visibility = View.GONE
        offerButton?.visibility = View.GONE
        withdrawButton?.visibility = View.GONE
        cancelButton?.visibility = View.GONE
        rejectButton?.visibility = View.GONE

        val conversation =
            Utils.getArgument(arguments, "SelectedConversation", Conversation::class.java)
        if (conversation != null) {
            //Load data from selected conversation navigation.
            setUi(conversation)
        } else {
            // getLong returns the 0L default when the key is missing, and the safe call yields
            // null when there are no arguments; both fall through to the empty adapter.
            val conversationId = arguments?.getLong("SelectedConversationId", 0L)
            if (conversationId != null && conversationId > 0) {
                //Load data from selected conversation id navigation.
                getConversation(conversationId)
            } else {
                setAdapter()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The fragment can outlive its view, so the references are dropped here to keep destroyed
        // views from being held.
        listView = null
        acceptButton = null
        buyButton = null
        offerButton = null
        withdrawButton = null
        cancelButton = null
        rejectButton = null
    }
    //</editor-fold>

    private fun setAdapter() {
        if (listView != null) {
            // Assumes the view model's message list already holds a value, even on the no-data
            // paths where setData was never called.
            val messages = viewModel.messages.value!!
            val loggedUser = (sharedViewModel as JabiViewModel).loggedUser.value!!
            val recipient = viewModel.recipient
            val adapter = ConversationAdapter(messages, loggedUser, recipient, requireContext())
            val emptyText = getString(R.string.fragment_conversation_no_data_error)

            listView!!.setAdapter(adapter, emptyText)
        }
    }

    //<editor-fold desc="Load data" defaultstate="collapsed">
    fun getConversation(conversationId: Long) {
        showLoading(true)

        (sharedViewModel as JabiViewModel).client.getConversation(conversationId, { response ->
            executeOnMainThread {
                try {
                    // A response that fails GarmeRixParser.isValid is treated like no data: the
                    // empty list is shown instead of partial content.
                    val validResponse = if (GarmeRixParser.isValid(response)) response else null
                    if (validResponse != null) {
                        // Parsing can throw EncryptionException, which skips showLoading(false)
                        // and sends the user back to the start through navigateToStart.
                        val conversation = JabiParser.getConversation(validResponse, requireContext())

                        if (conversation != null) {
                            setUi(conversation)
                        } else {
                            setAdapter()
                        }
                    } else {
                        setAdapter()
                    }

                    showLoading(false)
                } catch (ex: EncryptionException) {
                    navigateToStart()
                }
            }
        }, { _ ->
            executeOnMainThread {
                setAdapter()

                showLoading(false)
            }
        })
    }

    fun setUi(conversation: Conversation) {
        listView?.startLoading()

        val loggedUser = (sharedViewModel as JabiViewModel).loggedUser.value!!
        // Must run before anything below reads item, messages or conversationId from the view
        // model.
        viewModel.setData(conversation, loggedUser)

        setTitle(viewModel.item!!.name)

        // The observer is tied to the view lifecycle, so it stops with the view and recomputes the
        // buttons after every change to the list, including the append done by refreshUi.
        viewModel.messages.observe(viewLifecycleOwner) {
            val lastMessage = viewModel.messages.value!!.last()
            setButtonsVisibility(lastMessage, conversation.userFrom)
        }

        acceptButton!!.init(getString(R.string.fragment_conversation_action_accept)) {
            // Accepting uses the value of the newest message, which is the offer being answered.
            acceptOffer(viewModel.messages.value!!.last().value)
        }
        buyButton!!.init(getString(R.string.fragment_conversation_action_buy)) {
            // Buying directly uses the item's own price, not any negotiated value.
            buyItem(viewModel.item!!.price)
        }
        offerButton!!.init(getString(R.string.fragment_conversation_action_offer)) {
            sendOffer()
        }
        withdrawButton!!.init(getString(R.string.fragment_conversation_action_withdraw)) {
            withdrawOffer()
        }
        cancelButton!!.init(getString(R.string.fragment_conversation_action_cancel)) {
            cancelOffer()
        }
        rejectButton!!.init(getString(R.string.fragment_conversation_action_reject)) {
            rejectOffer()
        }

        setAdapter()

        // Scrolls after the adapter is set so that the newest message is in view.
        listView?.scrollToBottom()
    }

    /**
     * Applies a fixed table keyed on the last message's type. OFFER from me shows withdraw and
     * cancel; OFFER from the other side shows accept, offer, cancel and reject. WITHDRAW shows
     * offer and cancel, CANCEL shows offer plus buy for the buyer, and REJECT shows offer. Any
     * other type leaves every button hidden.
     */
    fun setButtonsVisibility(lastMessage: Message, buyer: User) {
        val loggedUser = (sharedViewModel as JabiViewModel).loggedUser.value
        if (loggedUser != null) {
            val userId = loggedUser.id
            // Compares the sender with the logged user's id. For example, an OFFER of 50.0 whose
            // sender is the logged user counts as mine, so only withdraw and cancel appear.
            val isLastMessageFromMe = (lastMessage.sender == userId)

            //Hide all buttons first.
            listOf(
                offerButton,
                acceptButton,
                buyButton,
                withdrawButton,
                cancelButton,
                rejectButton
            ).forEach {
                if (it != null) {
                    showButton(it, false)
                }
            }

            when (lastMessage.offerType) {
                OfferType.OFFER -> {
                    //Accept (enabled only for receiver),
                    //Offer (enabled only for receiver),
                    //Withdraw (enabled only for sender),
                    //Cancel (enabled always)
                    //Reject (enabled only for receiver)
                    if (acceptButton != null) showButton(acceptButton!!, !isLastMessageFromMe)
                    if (offerButton != null) showButton(offerButton!!, !isLastMessageFromMe)
                    if (withdrawButton != null) showButton(withdrawButton!!, isLastMessageFromMe)
                    if (cancelButton != null) showButton(cancelButton!!, true)
                    if (rejectButton != null) showButton(rejectButton!!, !isLastMessageFromMe)
                }
                OfferType.WITHDRAW -> {
                    //Offer (enabled always)
                    //Cancel (enabled always)
                    if (offerButton != null) showButton(offerButton!!, true)
                    if (cancelButton != null) showButton(cancelButton!!, true)
                }
                OfferType.CANCEL -> {
                    //Buy (enabled only for buyer)
                    //Offer (enabled always)
                    if (buyButton != null) showButton(buyButton!!, buyer.id == userId)
                    if (offerButton != null) showButton(offerButton!!, true)
                }
                OfferType.REJECT -> {
                    if (offerButton != null) showButton(offerButton!!, true)
                }

                else -> {}
            }
        }
    }

    private fun showButton(button: View, show: Boolean) {
        // GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
        button.visibility = if (show) View.VISIBLE else View.GONE
    }
    //</editor-fold>

    //<editor-fold desc="Actions" defaultstate="collapsed">
    fun acceptOffer(value: Double) {
        val selectedItem = viewModel.item!!
        // The item's price is overwritten with the accepted value, so the item passed to purchase
        // carries the agreed amount instead of its listed price.
        selectedItem.price = value

        // Outgoing messages are built with id 0L, the current conversation id, the logged user as
        // sender and an empty text; only the offer type and value differ between actions.
        val message = Message(
            0L,
            viewModel.conversationId!!,
            (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
            "",
            OfferType.ACCEPT,
            value
        )

        purchase(selectedItem, message)
    }

    fun buyItem(value: Double) {
        val message = Message(
            0L,
            viewModel.conversationId!!,
            (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
            "",
            OfferType.BUY,
            value
        )

        purchase(viewModel.item!!, message)
    }

    fun sendOffer() {
        // The message is built only inside the callback, so nothing is sent unless the dialog
        // hands back a price.
        val enterValuesDialog = EnterValueDialog(requireContext(), false) { price ->
            val message = Message(
                0L,
                viewModel.conversationId!!,
                (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
                "",
                OfferType.OFFER,
                price
            )

            sendMessage(message)
        }
        enterValuesDialog.showDialog(requireActivity())
    }

    fun withdrawOffer() {
        // Withdraw, cancel and reject carry no amount, so their value is 0.0.
        val message = Message(
            0L,
            viewModel.conversationId!!,
            (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
            "",
            OfferType.WITHDRAW,
            0.0
        )

        sendMessage(message)
    }

    fun cancelOffer() {
        val message = Message(
            0L,
            viewModel.conversationId!!,
            (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
            "",
            OfferType.CANCEL,
            0.0
        )

        sendMessage(message)
    }

    fun rejectOffer() {
        val message = Message(
            0L,
            viewModel.conversationId!!,
            (sharedViewModel as JabiViewModel).loggedUser.value!!.id,
            "",
            OfferType.REJECT,
            0.0
        )

        sendMessage(message)
    }

    fun sendMessage(message: Message) {
        showLoading(true)

        (sharedViewModel as JabiViewModel).client.sendMessage(message, { response ->
            executeOnMainThread {
                try {
                    val validResponse = if (GarmeRixParser.isValid(response)) response else null
                    if (validResponse != null) {
                        // The parsed reply shadows the outgoing message, and it is the parsed
                        // version that gets appended to the list.
                        val message = JabiParser.getMessage(validResponse, requireContext())

                        if (message != null) {
                            refreshUi(message)
                        } else {
                            showMessage(getString(R.string.fragment_conversation_error))
                        }
                    } else {
                        showMessage(getString(R.string.fragment_conversation_error))
                    }

                    showLoading(false)
                } catch (ex: EncryptionException) {
                    navigateToStart()
                }
            }
        }, { _ ->
            executeOnMainThread {
                showMessage(getString(R.string.fragment_conversation_error))

                showLoading(false)
            }
        })
    }

    fun purchase(item: JabiItem, message: Message) {
        // The keys must match the ones the ConfirmBuy destination reads; the message travels along
        // unsent instead of being posted through sendMessage.
        val bundle = bundleOf(
            "SelectedJabiItem" to item,
            "StoredMessage" to message
        )

        findNavController().navigate(
            R.id.action_to_ConfirmBuy,
            bundle
        )
    }
    //</editor-fold>

    fun refreshUi(message: Message) {
        // The message is added before the refresh so the list redraws with it, and scrolling comes
        // last so the new bottom row exists.
        viewModel.addMessage(message)

        listView?.refresh()

        listView?.scrollToBottom()
    }
}
