/*
 * Adapts CommonEQFragment.eqNeutral to an (Int) -> Unit: invoke passes the button id straight to
 * the fragment, and name, getOwner and getSignature report that target method.
 */
package com.taltetix.rhaconnect.activities.devices.common

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class EqNeutralClickListener(private val receiver: CommonEQFragment): Function1<Int, Unit> {
    val name: String get() = "eqNeutral"
    fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CommonEQFragment::class.java)
    fun getSignature(): String = "eqNeutral(I)V"
    override fun invoke(buttonId: Int) { receiver.eqNeutral(buttonId) }
}
