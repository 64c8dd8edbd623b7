/*
 * Binds one rule to a delete callback, so calling it with no arguments passes that rule's id.
 */
package com.evrerix.neemovod.ui.components

import com.evrerix.neemovod.data.model.CustomChannelRule

internal class ChannelRuleDeleteAction(
    private val onDeleteChannelRule: (String) -> Unit,
    private val rule: CustomChannelRule
) : () -> Unit {
    override fun invoke() {
        onDeleteChannelRule(rule.id)
    }
}
