/*
 * Holds one account as a serializable value; every field has a default, so decoding fills absent
 * keys with these values.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

/**
 * creditsRemaining is stored as given, not computed here from creditsLimit minus creditsUsed.
 */
@Serializable
data class Account(
    val id: Int = 0,
    val name: String = "",
    val role: String = "tester",
    val creditsLimit: Int = 0,
    val creditsUsed: Int = 0,
    val creditsRemaining: Int = 0,
    val disabled: Boolean = false,
    val inviteCode: String? = null,
    val scans: Int = 0,
    val aiCostUsd: Double = 0.0,
    val devices: Int = 0,
    val lastSeen: String? = null,
)
