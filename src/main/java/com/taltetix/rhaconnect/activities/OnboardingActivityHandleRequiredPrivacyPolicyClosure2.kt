package com.taltetix.rhaconnect.activities

import com.taltetix.rhaconnect.utils.SharedPref

internal object OnboardingActivityHandleRequiredPrivacyPolicyClosure2 : () -> Unit {

    /**
     * Execute the callback
     */
    override fun invoke() {
        SharedPref.instance().requiredPrivacyPolicy = true
    }
}
