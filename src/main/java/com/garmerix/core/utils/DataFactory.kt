/*
 * Builds dropdown item lists and a fixed unknown user. Every list starts with the empty-choice
 * item from getDefault at id 0, then appends entries whose ids start at 1, so id 0 always stays
 * the empty entry.
 */
package com.garmerix.core.utils

import android.content.Context

import com.garmerix.core.R
import com.garmerix.core.data.BaseItem
import com.garmerix.core.data.User

import java.util.Calendar

abstract class DataFactory {

    companion object {
        fun getDefault(context: Context): ArrayList<BaseItem> =
            arrayListOf(BaseItem(0, context.getString(R.string.control_dropdown_empty)))

        fun generateMonths(context: Context): ArrayList<BaseItem> {
            val list = getDefault(context)
            // Ids follow the array order plus one, so the first string gets id 1 and the last gets
            // the array size.
            context.resources.getStringArray(R.array.months).forEachIndexed { index, month ->
                list.add(BaseItem((index + 1).toLong(), month))
            }

            return list
        }

        fun generateYears(context: Context): ArrayList<BaseItem> {
            val list = getDefault(context)
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            // The range is inclusive, giving eleven years: if the current year is Y, Y gets id 1
            // and Y+10 gets id 11, while the label is the year itself.
            for (year in currentYear..currentYear + 10)
                list.add(BaseItem((year - currentYear + 1).toLong(), year.toString()))

            return list
        }

        fun generateStates(context: Context): ArrayList<BaseItem> {
            val list = getDefault(context)
            context.resources.getStringArray(R.array.croatian_states).forEachIndexed { index, state ->
                list.add(BaseItem((index + 1).toLong(), state))
            }

            return list
        }

        /**
         * Uses id 0 and one fixed label for username, email and name, with no icon and isSeller
         * false.
         */
        fun unknownUser(): User {
            val unknown = "Unknown user"
            return User(
                id = 0,
                username = unknown,
                email = unknown,
                name = unknown,
                icon = null,
                customerId = "",
                defaultPaymentMethodId = "",
                isSeller = false,
                sellerId = ""
            )
        }
    }
}
