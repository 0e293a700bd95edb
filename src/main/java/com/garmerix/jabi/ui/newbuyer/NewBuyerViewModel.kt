/*
 * Holds the form fields for entering a new buyer's contact, card and address details. Only the
 * email can be prefilled, and the country is fixed to "HR".
 */
package com.garmerix.jabi.ui.newbuyer

import androidx.lifecycle.ViewModel

import com.garmerix.core.data.BaseItem
import com.garmerix.core.data.User

class NewBuyerViewModel: ViewModel() {
    var customerName = ""
    var customerEmail = ""
    var customerPhone = ""
    var cardNumber = ""
    var cardExpMonth : BaseItem? = null
    var cardExpYear : BaseItem? = null
    var cardCvc = ""
    var addressStreet = ""
    var addressCity = ""
    var addressPostalCode = ""
    val addressCountry = "HR"
    var addressState : BaseItem? = null

    /**
     * Copies the logged user's email into the form. A null user leaves the email empty.
     */
    fun initData(loggedUser: User?){
        if(loggedUser!=null) {
            customerEmail = loggedUser.email
        }
    }
}
