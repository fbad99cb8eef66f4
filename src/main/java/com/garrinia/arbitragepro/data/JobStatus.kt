/*
 * Serializable job snapshot; its result stays untyped JSON.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, kind and status must be present when decoding.
 */
@Serializable
data class JobStatus(
    val id: String,
    val kind: String,
    val status: String,
    val progress: String? = null,
    val result: JsonElement? = null,
    val error: String? = null,
    val credits: Int = 0,
    val costUsd: Double = 0.0,
)
