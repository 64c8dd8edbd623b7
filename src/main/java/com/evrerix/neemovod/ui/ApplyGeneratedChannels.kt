/*
 * Deduplicates generated channels by id, orders them by number, publishes and caches them, then
 * keeps or retunes the active channel.
 */
package com.evrerix.neemovod.ui

import com.evrerix.neemovod.data.model.Channel

internal suspend fun MainViewModel.applyGeneratedChannels(generatedChannels: List<Channel>) {
	if (generatedChannels.isEmpty()) return
	val sortedGeneratedChannels = generatedChannels
		.distinctBy { it.id }
		.sortedBy { it.number }
	_channels.value = sortedGeneratedChannels
	repository.saveCachedChannels(sortedGeneratedChannels)
	val currentActiveChannel = _activeChannel.value
	_activeChannel.value = if (currentActiveChannel != null) {
		// Without a playable stream URL, retune to the lowest-numbered channel instead.
		if (currentActiveChannel.currentProgram?.mediaItem?.streamUrl.isNullOrEmpty()) {
			tuneToChannel(sortedGeneratedChannels.first())
			return
		}

		// A missing id returns early, leaving the active channel unchanged.
		sortedGeneratedChannels.firstOrNull { it.id == currentActiveChannel.id } ?: return
	} else {
		tuneToChannel(sortedGeneratedChannels.first())
		return
	}
}
