package com.evrerix.neemovod.ui.components

import com.evrerix.neemovod.data.model.ServerConfig

// Deletes the captured server by its id when invoked.
internal class DeleteServerAction(
    private val onDeleteServer: (String) -> Unit,
    private val server: ServerConfig
) : () -> Unit {
    /**
     * Deletes by the id of the config captured at construction, not a later one.
     */
    override fun invoke() = onDeleteServer(server.id)
}
