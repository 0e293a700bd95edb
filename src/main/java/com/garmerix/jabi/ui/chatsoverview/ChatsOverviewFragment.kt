/*
 * Shows the user's conversations, fetching those changed since the locally stored last-update
 * time. A valid response is parsed, merged into the shared view model, written to the database and
 * timestamped, and then the adapter is rebuilt. An EncryptionException sends the user back to the
 * start screen, while an invalid response or a network failure shows an error text instead.
 * Tapping a conversation opens the message screen with that conversation as an argument.
 */
package com.garmerix.jabi.ui.chatsoverview

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.garmerix.core.R
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.ui.base.ListFragmentBase
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.storage.JabiLocalStorage
import com.garmerix.jabi.viewmodels.JabiViewModel
import java.util.Date

class ChatsOverviewFragment : ListFragmentBase(JabiViewModel::class.java) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loading state appears only when the view model holds no conversations yet.
        if (getSharedViewModel<JabiViewModel>().conversations.value.isNullOrEmpty())
            listView?.startLoading()

        getSharedViewModel<JabiViewModel>().client.getConversations(JabiLocalStorage.getLastUpdatedConversationsTime(requireContext()),
            {
                // Both callbacks post their UI work through executeOnMainThread before touching
                // views.
                executeOnMainThread {
                    if (GarmeRixParser.isValid(it)) {
                        try {
                            // updateConversations returns the merged list, and that result is what
                            // gets persisted and later read by setAdapter.
                            val conversations = getSharedViewModel<JabiViewModel>().updateConversations(JabiParser.getConversations(it, requireContext()))
                            getSharedViewModel<JabiViewModel>().database!!.updateConversations(conversations)
                            // The new timestamp is stored only after parsing, merging and saving
                            // all succeed, so a thrown EncryptionException leaves the old time in
                            // place for the next fetch.
                            JabiLocalStorage.setLastUpdatedConversationsTime(requireContext(), Date())
                            setAdapter()
                        } catch (exception: EncryptionException) {
                            navigateToStart()
                        }
                    } else {
                        listView?.setText(getString(R.string.error_general))
                    }
                }
            },
            {
                executeOnMainThread {
                    listView?.setText(getString(R.string.error_network))
                }
            })
    }

    override fun setAdapter() {
        // The view model's conversations must be non-null here or the !! throws; the second
        // argument to setAdapter is the empty-list text.
        listView?.setAdapter(ChatsOverviewAdapter(getSharedViewModel<JabiViewModel>().conversations.value!!, requireContext()) {
            val args = bundleOf("SelectedConversation" to it)
            findNavController().navigate(com.garmerix.jabi.R.id.action_to_Message, args)
        }, getString(com.garmerix.jabi.R.string.fragment_chats_overview_empty_list))
    }
}
