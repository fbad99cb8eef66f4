/*
 * Three gate values whose ordinals follow declaration order, so PASS is zero.
 */
package com.garrinia.arbitragepro.domain

enum class Gate {
    PASS,
    BELOW_MINIMUM,
    LOW_CONFIDENCE,
}
