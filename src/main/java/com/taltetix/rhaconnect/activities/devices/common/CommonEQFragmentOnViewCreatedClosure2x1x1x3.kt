package com.taltetix.rhaconnect.activities.devices.common

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CommonEQFragmentOnViewCreatedClosure2x1x1x3(fragment: CommonEQFragment): FunctionReference(1, fragment), Function1<Int, Unit> {
    override val name: String get() = "eqBright"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CommonEQFragment::class.java)
    override fun getSignature(): String = "eqBright(I)V"
    override fun invoke(p1: Int) { (receiver as CommonEQFragment).eqBright(p1) }
}
