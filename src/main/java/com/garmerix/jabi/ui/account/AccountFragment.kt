/*
 * Shows the logged-in user's account screen, or only an error text when no user is logged in.
 * Picking an image loads it, resizes it, shows it and uploads it through the shared client. The
 * logged user's icon is changed only after the server accepts the upload. Sellers get a seller
 * panel whose callback asks the client to create a seller account; the parsed account is stored in
 * the shared view model and a dialog offers to open a returned URL. View references are looked up
 * from root in onCreateView and dropped in onDestroyView, and AccountViewModel holds the picked
 * icon between picking and upload.
 */
package com.garmerix.jabi.ui.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.ImageUtil
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.CardListBuyer
import com.garmerix.jabi.controls.SellerAccountView
import com.garmerix.jabi.controls.dialogs.AddingCardErrorDialog
import com.garmerix.jabi.controls.dialogs.AddingSellerOkDialog
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.viewmodels.JabiViewModel
import java.io.IOException
import okhttp3.Response
import com.garmerix.core.R as CoreR

class AccountFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_account) {
    /**
     * Holds the picked, resized icon so updateUserIcon can upload it and, on success, copy it onto
     * the logged user.
     */
    private val viewModel = AccountViewModel()
    /**
     * Assigned only in the logged-in branch of onViewCreated, the same branch that sets the click
     * listener launching it, so it is initialised before any click can reach it.
     */
    private lateinit var getContent: ActivityResultLauncher<String>

    private var emptyMessageView: TextView? = null
    private var accountContentView: ScrollView? = null
    private var accountIconInputView: LinearLayout? = null
    private var accountIconView: ImageView? = null
    private var sellerAccountView: SellerAccountView? = null
    private var cardListBuyerView: CardListBuyer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        emptyMessageView = root?.findViewById(R.id.emptyMessage)
        accountContentView = root?.findViewById(R.id.accountContent)
        accountIconInputView = root?.findViewById(R.id.accountIconInput)
        accountIconView = root?.findViewById(R.id.accountIcon)
        sellerAccountView = root?.findViewById(R.id.sellerAccount)
        cardListBuyerView = root?.findViewById(R.id.cardListBuyer)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A user who is not logged in gets only the error text: no picker is registered and no
        // listeners or lists are set up.
        if (sharedViewModel.isUserLoggedIn) {
            showLoading(true)
            accountIconInputView?.setOnClickListener {
                // Opens the system content picker filtered to any image MIME type.
                getContent.launch("image/*")
            }
            getContent = registerForActivityResult(ActivityResultContracts.GetContent())
            { uri ->
                uri?.let {
                    val bitmap = ImageUtil.uriToBitmap(it, requireContext())
                    if (bitmap != null) {
                        // The same pixel dimension limits both width and height of the stored
                        // icon.
                        val maxIconSize = resources.getDimensionPixelSize(CoreR.dimen.item_image_size)
                        viewModel.icon = ImageUtil.resizeBitmapToMaxSize(bitmap, maxIconSize, maxIconSize)
                        accountIconView?.setImageBitmap(viewModel.icon)
                        // The new icon is already on screen before the upload starts, so it stays
                        // visible even if the upload then fails.
                        updateUserIcon()
                    }
                }
            }
            accountIconView?.let {
                // Relies on loggedUser holding a value whenever isUserLoggedIn is true; the !!
                // throws otherwise.
                val user = sharedViewModel.loggedUser.value!!
                    it.setImageBitmap(user.icon)
            }
            val loggedUser = sharedViewModel.loggedUser.value!!
            if (loggedUser.isSeller) {
                sellerAccountView?.let {
                    it.visibility = VISIBLE
                    // The panel starts from the current sellerAccount value, and the lambda is its
                    // only route to createNewSeller.
                    it.init((sharedViewModel as JabiViewModel).sellerAccount.value) {
                        createNewSeller()
                    }
                }
            } else {
                sellerAccountView?.visibility = GONE
            }
            // The card list gets the buyerCards source together with the view lifecycle owner,
            // tying it to this view rather than the fragment.
            cardListBuyerView?.init((sharedViewModel as JabiViewModel).buyerCards, sharedViewModel as JabiViewModel, viewLifecycleOwner)
            // Loading is cleared at once here; only the icon upload and seller creation show it
            // again while waiting for the server.
            showLoading(false)
        } else {
            setErrorMessage(getString(R.string.fragment_account_user_not_signed_in))
        }
    }

    /**
     * View references are cleared with the view, so a fragment on the back stack holds none.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        emptyMessageView = null
        accountContentView = null
        accountIconInputView = null
        accountIconView = null
        sellerAccountView = null
        cardListBuyerView = null
    }

    fun updateUserIcon() {
        // Does nothing when no icon has been picked.
        if (viewModel.icon != null) {
            showLoading(true)
            (sharedViewModel as JabiViewModel).client.updateIcon(viewModel.icon!!, { response ->
                executeOnMainThread {
                    showLoading(false)
                    // A rejected response leaves the user object's old icon, while the view keeps
                    // showing the new one.
                    if (GarmeRixParser.isValid(response)) {
                        val loggedUser = sharedViewModel.loggedUser.value!!
                        loggedUser.icon = viewModel.icon
                    } else {
                        showMessage(getString(CoreR.string.error_general))
                    }
                }
            }, {
                // Network failures get their own message, separate from the general error for
                // invalid responses.
                executeOnMainThread {
                    showLoading(false)
                    showMessage(getString(CoreR.string.error_network))
                }
            })
        }
    }

    /**
     * Callbacks may arrive off the main thread, so every UI change goes through
     * executeOnMainThread, directly or via setPopup and setErrorPopup. They read resources through
     * the view model's context, which stays valid when the user has left this screen.
     */
    fun createNewSeller() {
        showLoading(true)
        (sharedViewModel as JabiViewModel).client.createSeller({ response ->
            if (GarmeRixParser.isValid(response)) {
                try {
                    // The parser yields a pair: first is the seller account stored in the shared
                    // view model, second is the URL passed to setPopup.
                    val data = JabiParser.getSellerAccount(response, sharedViewModel.context)
                    if (data != null) {
                        executeOnMainThread { (sharedViewModel as JabiViewModel).setSellerAccount(data.first) }
                        setPopup(data.second)
                    } else {
                        setErrorPopup(sharedViewModel.context.getString(R.string.dialog_adding_card_seller_error))
                    }
                } catch (e: EncryptionException) {
                    // An EncryptionException while parsing sends the user to the start screen
                    // instead of showing any dialog.
                    navigateToStart()
                }
            } else {
                // Invalid responses, a null parse result and network failures all end in the same
                // error dialog.
                setErrorPopup(sharedViewModel.context.getString(R.string.dialog_adding_card_seller_error))
            }
        }, {
            setErrorPopup(sharedViewModel.context.getString(R.string.dialog_adding_card_seller_error))
        })
    }

    /**
     * A non-null message hides the account content and shows the text; null does the reverse.
     */
    private fun setErrorMessage(message: String?) {
        if (message != null) {
            accountContentView?.visibility = GONE
            emptyMessageView?.text = message
            emptyMessageView?.visibility = VISIBLE
        } else {
            emptyMessageView?.visibility = GONE
            accountContentView?.visibility = VISIBLE
        }
    }

    fun setErrorPopup(message: String) {
        executeOnMainThread {
            showLoading(false)
            // The dialog is shown on the hosting activity, so this must run while the fragment is
            // attached.
            AddingCardErrorDialog(message).showDialog(requireActivity())
        }
    }

    fun setPopup(url: String) {
        executeOnMainThread {
            showLoading(false)
            AddingSellerOkDialog {
                // An empty URL cannot be opened, so a web error message is shown instead of
                // starting an activity.
                if (url.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // ACTION_VIEW lets the system pick an app able to open the URL.
                    startActivity(intent)
                } else {
                    showMessage(getString(R.string.dialog_adding_card_seller_web_error))
                }
            }.showDialog(requireActivity())
        }
    }
}
