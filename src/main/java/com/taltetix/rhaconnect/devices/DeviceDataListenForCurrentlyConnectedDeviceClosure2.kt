package com.taltetix.rhaconnect.devices

internal object DeviceDataListenForCurrentlyConnectedDeviceClosure2 : () -> Unit {
    override fun invoke() = Unit
}
