/*
 * Serializable designer record whose name may be null while notes default to empty.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class Designer(
    val name: String? = null,
    val notes: String = "",
)
