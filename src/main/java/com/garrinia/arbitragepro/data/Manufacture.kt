/*
 * Serializable record in which when and where default to "Unknown" and optional notes default to
 * null.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class Manufacture(
    val `when`: String = "Unknown",
    val where: String = "Unknown",
    val notes: String? = null
)
