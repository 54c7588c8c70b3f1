package com.taltetix.rhaconnect.find

/** Connection state of the buds: 0 both disconnected, 1 left only, 2 right only, 3 both connected. */
class ConnectionStatusEvent(val status: Int)
