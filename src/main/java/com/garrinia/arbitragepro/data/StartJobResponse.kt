/*
 * Serializable job-start reply; decoding fails without jobId, while a missing creditsRemaining
 * becomes zero.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class StartJobResponse(
    val jobId: String,
    val creditsRemaining: Int = 0,
)
