package com.taltetix.rhaconnect.event

/**
 * Posted on the default EventBus when the list of classic (A2DP) connected devices in
 * DeviceData.currentlyConnectedDevices has been refreshed; the scanning screen rescans and re-filters.
 */
class ClassicConnectionEvent
