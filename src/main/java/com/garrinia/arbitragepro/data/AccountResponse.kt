/*
 * Serializable wrapper that holds one Account under the key "account".
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountResponse(
    val account: Account
)
