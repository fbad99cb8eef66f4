/*
 * Serializable server settings; every field has a default, so omitted keys still decode.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val version: String = "",
    val publicUrl: String = "",
    val latestApp: LatestApp? = null,
)
