package com.taltetix.rhaconnect.activities.devices.maxwell

import com.taltetix.rhaconnect.activities.TransitionBaseActivity

/**
 * This [Activity] has not been implemented yet.
 */
class MaxwellCustomizationActivity : TransitionBaseActivity()
