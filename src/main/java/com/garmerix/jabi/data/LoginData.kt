/*
 * Bundles login results; the user and seller account may be null.
 */
package com.garmerix.jabi.data

import com.garmerix.core.data.User

import java.util.ArrayList

class LoginData(val user: User?, val topPicks: ArrayList<JabiItem>, val buyerCards: ArrayList<CardBuyer>, val sellerAccount: SellerAccount?) {
}
