/*
 * Lets the user pick a buyer card for a chosen item, then continue to purchase confirmation. The
 * shared JabiViewModel supplies the buyer cards and the current selection. If a "SelectedJabiItem"
 * argument is present, the card list and continue button are shown. Otherwise only an error
 * message is shown. View references are looked up after the base class inflates the layout and are
 * cleared when the view is destroyed.
 */
package com.garmerix.jabi.ui.selectbuyer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.Utils
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.CardListBuyer
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.viewmodels.JabiViewModel

class SelectBuyerFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_selectbuyer) {

    private var emptyInfoView: TextView? = null
    private var errorInfoView: TextView? = null
    private var continueButtonView: ButtonPrimaryView? = null
    private var cardsListView: CardListBuyer? = null

    /**
     * Relies on super.onCreateView having set root; if root is null, every field stays null and
     * the later ?. calls do nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        emptyInfoView = root?.findViewById(R.id.emptyInfo)
        errorInfoView = root?.findViewById(R.id.errorInfo)
        continueButtonView = root?.findViewById(R.id.buttonContinue)
        cardsListView = root?.findViewById(R.id.cardsList)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Utils.getArgument(arguments, "SelectedJabiItem", JabiItem::class.java) != null) {
            errorInfoView?.visibility = View.GONE
            cardsListView?.visibility = View.VISIBLE
            continueButtonView?.visibility = View.VISIBLE

            // Forwards this fragment's own arguments unchanged, so the ConfirmBuy destination gets
            // the same SelectedJabiItem.
            continueButtonView?.init(label = getString(R.string.fragment_selectbuyer_continue)) {
                findNavController().navigate(R.id.action_to_ConfirmBuy, arguments);
            }

            cardsListView?.init(
                cards = (sharedViewModel as JabiViewModel).buyerCards,
                viewModel = sharedViewModel as JabiViewModel,
                lifecycleOwner = viewLifecycleOwner
            )

            (sharedViewModel as JabiViewModel).selectedBuyerCard.observe(viewLifecycleOwner) { card: CardBuyer? ->
                continueButtonView?.setState(card != null)
            }

            // Requires buyerCards to already hold a list. The empty-info text is set once from
            // that value.
            if ((sharedViewModel as JabiViewModel).buyerCards.value!!.isEmpty()) {
                emptyInfoView?.visibility = View.VISIBLE
            } else {
                emptyInfoView?.visibility = View.GONE
            }

        } else {
            emptyInfoView?.visibility = View.GONE
            errorInfoView?.visibility = View.VISIBLE
            continueButtonView?.visibility = View.GONE
            cardsListView?.visibility = View.GONE
        }
    }

    /**
     * The fragment can outlive its view, so the cached views are released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        emptyInfoView = null
        errorInfoView = null
        continueButtonView = null
        cardsListView = null
    }
}
