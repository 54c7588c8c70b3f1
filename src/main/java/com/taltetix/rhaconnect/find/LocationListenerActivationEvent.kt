/*
 * EventBus event carrying whether location listening should be active.
 */
package com.taltetix.rhaconnect.find

class LocationListenerActivationEvent(val activate: Boolean)
