/*
 * Collects a new buyer's contact details, card details and address, then registers the card
 * through the shared client. Each input writes its changes straight into a NewBuyerViewModel, and
 * the views are re-seeded from it whenever the view is rebuilt. On submit, every found input is
 * validated. If the logged user has no customer id, a customer is created first. The card is then
 * stored, and the returned payment method is connected to the customer. Every outcome ends in
 * setMessage, which hides the loading state and shows either the success dialog or an error dialog
 * on the main thread.
 */
package com.garmerix.jabi.ui.newbuyer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.dialogs.WarningDialog
import com.garmerix.core.controls.inputs.DropdownView
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.DataFactory
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.dialogs.AddingCardErrorDialog
import com.garmerix.jabi.controls.dialogs.AddingCardOkDialog
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.viewmodels.JabiViewModel

class NewBuyerFragment : BaseFragment(JabiViewModel::class.java, R.layout.fragment_newbuyer) {

    /**
     * Built once per fragment object in init, so entered values outlive onDestroyView and are
     * pushed back into the new views in onViewCreated.
     */
    private lateinit var viewModel: NewBuyerViewModel

    /**
     * View references are nullable because onDestroyView clears them, and every later use goes
     * through a safe call.
     */
    private var addBuyerButtonView: ButtonPrimaryView? = null

    private var customerNameView: EnterView? = null
    private var customerEmailView: EnterView? = null
    private var customerPhoneView: EnterView? = null

    private var cardNumberView: EnterView? = null
    private var cardMonthView: DropdownView? = null
    private var cardYearView: DropdownView? = null
    private var cardCvcView: EnterView? = null

    private var addressStreetView: EnterView? = null
    private var addressCityView: EnterView? = null
    private var addressPostalCodeView: EnterView? = null
    private var addressStateView: DropdownView? = null

    init {
        viewModel = NewBuyerViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Looked up in root only after super.onCreateView has run; an id missing from the layout
        // leaves the field null, and that input is then skipped everywhere.
        addBuyerButtonView = root?.findViewById(R.id.addBuyer)

        customerNameView = root?.findViewById(R.id.customerName)
        customerEmailView = root?.findViewById(R.id.customerEmail)
        customerPhoneView = root?.findViewById(R.id.customerPhone)

        cardNumberView = root?.findViewById(R.id.cardNumber)
        cardMonthView = root?.findViewById(R.id.cardMonth)
        cardYearView = root?.findViewById(R.id.cardYear)
        cardCvcView = root?.findViewById(R.id.cardCvc)

        addressStreetView = root?.findViewById(R.id.addressStreet)
        addressCityView = root?.findViewById(R.id.addressCity)
        addressPostalCodeView = root?.findViewById(R.id.addressPostalCode)
        addressStateView = root?.findViewById(R.id.addressState)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the init calls below, because each input takes its starting value from
        // the view model.
        viewModel.initData((sharedViewModel as JabiViewModel).loggedUser.value)

        addBuyerButtonView?.init(getString(R.string.fragment_newbuyer_add)) {
            submit()
        }

        customerNameView?.init(getString(R.string.fragment_newbuyer_customer_name),
            viewModel.customerName) {
            viewModel.customerName = it
        }

        customerEmailView?.init(getString(R.string.fragment_newbuyer_customer_email),
            viewModel.customerEmail) {
            viewModel.customerEmail = it
        }

        customerPhoneView?.init(getString(R.string.fragment_newbuyer_customer_phone),
            viewModel.customerPhone,
            usePhone = true) {
            viewModel.customerPhone = it
        }

        cardNumberView?.init(getString(R.string.fragment_newbuyer_card_number),
            viewModel.cardNumber) {
            viewModel.cardNumber = it
        }

        // The month list item's id is what addCard later parses as the numeric month.
        cardMonthView?.init(getString(R.string.fragment_newbuyer_card_exp_month),
            DataFactory.generateMonths(requireContext()),
            viewModel.cardExpMonth) {
            viewModel.cardExpMonth = it
        }

        // The year list item's name, not its id, is what addCard parses as the year, so names in
        // this list must be plain digits.
        cardYearView?.init(getString(R.string.fragment_newbuyer_card_exp_year),
            DataFactory.generateYears(requireContext()),
            viewModel.cardExpYear) {
            viewModel.cardExpYear = it
        }

        cardCvcView?.init(getString(R.string.fragment_newbuyer_card_cvc),
            viewModel.cardCvc, 3,
            useNumbers = true) {
            viewModel.cardCvc = it
        }

        addressStreetView?.init(getString(R.string.fragment_newbuyer_address_street),
            viewModel.addressStreet) {
            viewModel.addressStreet = it
        }

        addressCityView?.init(getString(R.string.fragment_newbuyer_address_city),
            viewModel.addressCity) {
            viewModel.addressCity = it
        }

        addressPostalCodeView?.init(getString(R.string.fragment_newbuyer_address_postal_code),
            viewModel.addressPostalCode, 5,
            useNumbers = true) {
            viewModel.addressPostalCode = it
        }

        addressStateView?.init(getString(R.string.fragment_newbuyer_address_state),
            DataFactory.generateStates(requireContext()),
            viewModel.addressState) {
            viewModel.addressState = it
        }
    }

    /**
     * Only the view references are dropped here; the typed values stay in viewModel.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        addBuyerButtonView = null

        customerNameView = null
        customerEmailView = null
        customerPhoneView = null

        cardNumberView = null
        cardMonthView = null
        cardYearView = null
        cardCvcView = null

        addressStreetView = null
        addressCityView = null
        addressPostalCodeView = null
        addressStateView = null
    }

    fun submit() {
        // listOfNotNull drops inputs that were never found, so they are not validated; the card is
        // sent only when validateAll returns true.
        if (validateAll(listOfNotNull(customerNameView, customerEmailView, customerPhoneView,
                cardNumberView, cardMonthView, cardYearView, cardCvcView,
                addressStreetView, addressCityView, addressPostalCodeView, addressStateView))) {
            addCard((sharedViewModel as JabiViewModel).loggedUser.value?.customerId)
        }
    }

    /**
     * Reached twice on a first-time buyer: once with no id, which branches to addCustomer, and
     * again from addCustomer with the new id. Each pass calls showLoading(true) before any
     * request.
     */
    fun addCard(customerId: String?) {
        showLoading(true)

        if (customerId.isNullOrEmpty()) {
            addCustomer()
        } else {
            (sharedViewModel as JabiViewModel).client.storeCreditCard(viewModel.cardNumber,
                viewModel.cardExpMonth!!.id.toInt(),
                viewModel.cardExpYear!!.name.toInt(),
                viewModel.cardCvc,
                viewModel.customerName, viewModel.customerEmail, viewModel.customerPhone,
                viewModel.addressStreet, viewModel.addressCity, viewModel.addressPostalCode,
                viewModel.addressState!!.name, viewModel.addressCountry,
                responseAction = {
                    if (it.isNullOrEmpty()) {
                        // A null or empty payment method id is treated the same as a transport
                        // failure.
                        setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_card))
                    } else {
                        // The id returned by storeCreditCard is the payment method that gets
                        // attached to the customer.
                        connectCardToCustomer(it, customerId)
                    }
                },
                failureAction = {
                    setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_card))
                })
        }
    }

    /**
     * The customer is created with the entered name but the logged user's email, not the email
     * typed into the form; it throws if there is no logged user.
     */
    fun addCustomer() {
        (sharedViewModel as JabiViewModel).client.createCustomer(
            viewModel.customerName, (sharedViewModel as JabiViewModel).loggedUser.value!!.email,
            responseAction = {
                if (GarmeRixParser.isValid(it)) {
                    try {
                        // The new id is stored on the shared logged user, so later submits skip
                        // customer creation and go straight to storing the card.
                        val customerId = GarmeRixParser.getCustomerId(it, sharedViewModel.context)
                        (sharedViewModel as JabiViewModel).loggedUser.value!!.customerId = customerId
                        addCard(customerId)
                    } catch (e: EncryptionException) {
                        // A decryption failure abandons the flow for the start screen, and no
                        // dialog is shown.
                        navigateToStart()
                    }
                } else {
                    setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_customer))
                }
            },
            failureAction = {
                setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_customer))
            })
    }

    fun connectCardToCustomer(paymentMethodId: String, customerId: String) {
        (sharedViewModel as JabiViewModel).client.connectPaymentToCustomer(paymentMethodId, customerId,
            responseAction = {
                if (GarmeRixParser.isValid(it)) {
                    try {
                        // A response that parses to no card is reported as a connection error,
                        // even though the server call itself succeeded.
                        JabiParser.getCardBuyer(it, sharedViewModel.context)?.let { card ->
                            executeOnMainThread {
                                (sharedViewModel as JabiViewModel).addBuyerCard(card)
                            }
                            // A null message selects the success dialog, while the card is added
                            // to the shared list on the main thread.
                            setMessage(null)
                        } ?: setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_connecting))
                    } catch (e: EncryptionException) {
                        navigateToStart()
                    }
                } else {
                    setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_connecting))
                }
            },
            failureAction = {
                setMessage(sharedViewModel.context.getString(R.string.dialog_adding_card_buyer_error_connecting))
            })
    }

    // A null or empty error shows the success dialog
    fun setMessage(error: String?) {
        // Network callbacks may arrive on any thread, so hiding the loading state and showing the
        // dialog are both moved onto the main thread; every path through the add flow ends here,
        // except the decryption failures.
        executeOnMainThread {
            showLoading(false)

            val dialog: WarningDialog = if (error.isNullOrEmpty()) {
                // Only the success dialog leaves the screen; after an error the user stays on the
                // form with the entered values intact.
                AddingCardOkDialog {
                    navigateBack()
                }
            } else {
                AddingCardErrorDialog(error)
            }
            dialog.showDialog(requireActivity())
        }
    }

}
