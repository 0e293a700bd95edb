/*
 * Confirms the purchase of an item passed in the fragment arguments under "SelectedJabiItem", with
 * an optional "StoredMessage". View references are looked up in onCreateView, filled in
 * onViewCreated and cleared in onDestroyView. Without an item only an error text is shown. With
 * one, the screen shows the name, price and the buyer's cards, and it enables the confirm button
 * from the selected card and the logged user. Confirming calls the client's buyItem, which reports
 * success or failure through dialogs.
 */
package com.garmerix.jabi.ui.confirmbuy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.Utils
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.CardItemBuyerOverview
import com.garmerix.jabi.controls.CardListBuyer
import com.garmerix.jabi.controls.dialogs.BuyErrorDialog
import com.garmerix.jabi.controls.dialogs.BuyOkDialog
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.Message
import com.garmerix.jabi.enums.OfferType
import com.garmerix.jabi.viewmodels.JabiViewModel

class ConfirmBuyFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_confirmbuy) {

    /**
     * These nullable view references are set in onCreateView and reset to null in onDestroyView,
     * so every use goes through ?.
     */
    var errorInfoView: TextView? = null
    var confirmButtonView: ButtonPrimaryView? = null
    var nameView: TextView? = null
    var priceView: TextView? = null
    var cardView: CardItemBuyerOverview? = null
    var noCardView: TextView? = null
    var noCardsView: TextView? = null
    var cardsListView: CardListBuyer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Lookups use root after super.onCreateView; if root is null, each field stays null and
        // every later ?. access is skipped.
        errorInfoView = root?.findViewById(R.id.errorInfo)
        confirmButtonView = root?.findViewById(R.id.buttonConfirm)
        nameView = root?.findViewById(R.id.itemName)
        priceView = root?.findViewById(R.id.itemPrice)
        cardView = root?.findViewById(R.id.itemCard)
        noCardView = root?.findViewById(R.id.noCard)
        noCardsView = root?.findViewById(R.id.noCards)
        cardsListView = root?.findViewById(R.id.cardsList)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val item = Utils.getArgument(arguments, "SelectedJabiItem", JabiItem::class.java)
        val message = Utils.getArgument(arguments, "StoredMessage", Message::class.java)
        if (item != null) {
            errorInfoView?.visibility = View.GONE

            confirmButtonView?.visibility = View.VISIBLE
            confirmButtonView?.init(getString(R.string.fragment_confirmbuy_confirm)) {
                // The card and the user are read when the button is pressed, so the latest
                // selection is used, and both must be non-null then. Without a stored message the
                // conversation id falls back to 0 and the offer type to BUY.
                buyItem(item.userId, item.id, getSharedViewModel<JabiViewModel>().selectedBuyerCard.value!!.paymentMethodId, getSharedViewModel<JabiViewModel>().loggedUser.value!!.customerId, item.sellerId, item.price, message?.conversationId ?: 0L, message?.offerType ?: OfferType.BUY)
            }


            nameView?.text = item.name

            priceView?.text = Utils.getAmountText(item.price, requireContext())

            // The card list shares the view model's buyerCards and is tied to the view lifecycle,
            // as the observers below are.
            cardsListView?.init(getSharedViewModel<JabiViewModel>().buyerCards, getSharedViewModel(), viewLifecycleOwner)

            getSharedViewModel<JabiViewModel>().selectedBuyerCard.observe(viewLifecycleOwner) {
                if (it != null) {
                    // Even with a card selected, the button state is true only when the logged
                    // user's customer id is non-empty.
                    confirmButtonView?.setState(getSharedViewModel<JabiViewModel>().loggedUser.value!!.customerId.isNotEmpty())
                    cardView?.init(it)
                    cardView?.visibility = View.VISIBLE
                    noCardView?.visibility = View.GONE
                } else {
                    confirmButtonView?.setState(false)
                    cardView?.visibility = View.GONE
                    noCardView?.visibility = View.VISIBLE
                }
            }

            getSharedViewModel<JabiViewModel>().buyerCards.observe(viewLifecycleOwner) {
                // The "no cards" text follows the card list: it is visible for an empty list and
                // hidden otherwise.
                if (it.isEmpty())
                    noCardsView?.visibility = View.VISIBLE
                else
                    noCardsView?.visibility = View.GONE
            }
        } else {
            // With no item argument, only the error text remains and every other view is hidden.
            errorInfoView?.visibility = View.VISIBLE

            confirmButtonView?.visibility = View.GONE
            nameView?.visibility = View.GONE
            priceView?.visibility = View.GONE
            cardView?.visibility = View.GONE
            noCardView?.visibility = View.GONE
            noCardsView?.visibility = View.GONE
            cardsListView?.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        errorInfoView = null
        confirmButtonView = null
        nameView = null
        priceView = null
        cardView = null
        noCardView = null
        noCardsView = null
        cardsListView = null
    }

    /**
     * Loading is switched on before the request, and each callback switches it off on the main
     * thread after showing its dialog.
     */
    fun buyItem(userToId: Long, itemId: Long, paymentMethodId: String, customerId: String, sellerId: String, price: Double, conversationId: Long, offerType: OfferType) {
        showLoading(true)
        getSharedViewModel<JabiViewModel>().client.buyItem(userToId, itemId, paymentMethodId, customerId, sellerId, price, conversationId, offerType,
            {
                executeOnMainThread {
                    if (GarmeRixParser.isValid(it)) {
                        // refreshItems is set on the shared view model before the success dialog.
                        // Closing that dialog pops the back stack down to fragment_filter, keeping
                        // that screen.
                        getSharedViewModel<JabiViewModel>().refreshItems = true
                        BuyOkDialog {
                            findNavController().popBackStack(R.id.fragment_filter, false)
                        }.showDialog(requireActivity())
                    }
                    else
                        BuyErrorDialog(getString(R.string.dialog_buy_error_message)).showDialog(requireActivity())

                    showLoading(false)
                }
            },
            {
                executeOnMainThread {
                    // A request failure uses the core module's network error string.
                    BuyErrorDialog(getString(com.garmerix.core.R.string.error_network)).showDialog(requireActivity())
                    showLoading(false)
                }
            })
    }
}
