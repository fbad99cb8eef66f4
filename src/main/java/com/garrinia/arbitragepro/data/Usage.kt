/*
 * Serializable scan count and AI cost in US dollars, each zero when absent.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class Usage(
    val scans: Int = 0,
    val aiCostUsd: Double = 0.0,
)
