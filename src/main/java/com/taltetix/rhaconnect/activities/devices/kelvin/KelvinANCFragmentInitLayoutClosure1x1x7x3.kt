package com.taltetix.rhaconnect.activities.devices.kelvin

import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class KelvinANCFragmentInitLayoutClosure1x1x7x3(ancGaiaInterface: ANCRhapHandler.ANCGaiaInterface) :
    FunctionReference(1, ancGaiaInterface),
    Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (this.receiver as ANCRhapHandler.ANCGaiaInterface).setCachedEnvLevel(p1)
    }

    override fun getName(): String {
        return "setCachedEnvLevel"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(
            ANCRhapHandler.ANCGaiaInterface::class.java
        )
    }

    override fun getSignature(): String {
        return "setCachedEnvLevel(I)V"
    }
}
