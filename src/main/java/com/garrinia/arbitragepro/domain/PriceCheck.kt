package com.garrinia.arbitragepro.domain

/** What [Pricing] works out for an item: every venue, the best one, and the buy advice. */
data class PriceCheck(
    val venues: List<VenuePrice>,
    val best: VenuePrice?,
    val maxBuy: Double,
    val asking: Double?,
    val verdict: Verdict,
    val offer: Double,
    val headline: String,
    val explanation: String,
    /** True when priced from a quick result rather than a full report. */
    val preliminary: Boolean,
)
