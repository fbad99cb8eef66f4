/*
 * Decoded account response: account is required, while creditCosts and usage default when absent.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val account: Account,
    val creditCosts: CreditCosts = CreditCosts(),
    val usage: Usage = Usage(),
)
