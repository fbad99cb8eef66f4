/*
 * Serializable label-value text pair; absent keys decode as empty strings instead of failing.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class Spec(
    val label: String = "",
    val value: String = "",
)
