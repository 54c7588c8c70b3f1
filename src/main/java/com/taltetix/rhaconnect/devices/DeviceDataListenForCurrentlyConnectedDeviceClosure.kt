package com.taltetix.rhaconnect.devices

internal object DeviceDataListenForCurrentlyConnectedDeviceClosure : () -> Unit {
    override fun invoke() = Unit
}
