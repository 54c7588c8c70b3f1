/*
 * Singleton callback that, when invoked, sets SharedPref's requiredPrivacyPolicy flag to true.
 */
package com.taltetix.rhaconnect.activities

import com.taltetix.rhaconnect.utils.SharedPref

internal object PrivacyPolicyAgreeCallback : () -> Unit {

    /**
     * Execute the callback
     */
    override fun invoke() {
        SharedPref.instance().requiredPrivacyPolicy = true
    }
}
