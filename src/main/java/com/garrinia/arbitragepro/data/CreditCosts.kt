/*
 * Holds serializable quick and full credit amounts, which default to 1 and 4 when their keys are
 * absent.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class CreditCosts(
    val quick: Int = 1,
    val full: Int = 4,
)
