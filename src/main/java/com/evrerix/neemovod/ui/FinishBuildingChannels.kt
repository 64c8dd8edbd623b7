/*
 * Ends the building state by clearing its flag and progress message.
 */
package com.evrerix.neemovod.ui

internal suspend fun MainViewModel.finishBuildingChannels() {
	_isBuildingChannels.value = false
	_buildingProgressMessage.value = ""
}
