/*
 * Shows terms and conditions in a web page; url is a getter, so the stored base URL is read on
 * every access and the fixed path is appended.
 */
package com.garmerix.core.ui.termsandconditions

import com.garmerix.core.R
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.ui.base.WebFragmentBase

class TermsAndConditionsFragment : WebFragmentBase(R.layout.fragment_web) {

    override val url get() = LocalStorage.get(requireContext(), StorageKey.BASE_URL) + "terms_and_conditions/"
}
