/*
 * Callbacks from the main profile list for editing a profile and selecting a server.
 */
package com.belvetec.ang.contracts

import com.belvetec.ang.dto.entities.ProfileItem

interface MainAdapterListener : BaseAdapterListener {
    fun onEdit(guid: String, position: Int, profile: ProfileItem)
    fun onSelectServer(guid: String)
}
