package com.evrerix.neemovod.ui.components

import com.evrerix.neemovod.data.model.Program

// Reminder button of the remote action bar: toggles the reminder for the active program,
// and does nothing when no program is active.
internal fun toggleActiveProgramReminder(
    activeProgram: Program?,
    onToggleReminder: (Program) -> Unit
) {
    // The callback always receives a non-null program, so callers skip null checks.
    activeProgram?.let { onToggleReminder(it) }
}
