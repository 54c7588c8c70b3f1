/*
 * Adapts ANCGaiaInterface.setCachedAncLevel to an (Int) -> Unit, so it can be passed anywhere that
 * takes a level callback; invoke hands the level straight to the receiver.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CachedAncLevelSetter(private val receiver: ANCRhapHandler.ANCGaiaInterface) :
    Function1<Int, Unit> {
    override fun invoke(level: Int) {
        receiver.setCachedAncLevel(level)
    }

    /**
     * getName, getOwner and getSignature report the target's name, declaring interface and JVM
     * signature; invoke does not use them.
     */
    fun getName(): String {
        return "setCachedAncLevel"
    }

    fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(
            ANCRhapHandler.ANCGaiaInterface::class.java
        )
    }

    fun getSignature(): String {
        return "setCachedAncLevel(I)V"
    }
}
