/*
 * Serializable wrapper for a list of accounts; a missing "accounts" field decodes as an empty
 * list.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountsResponse(
    val accounts: List<Account> = emptyList()
)
