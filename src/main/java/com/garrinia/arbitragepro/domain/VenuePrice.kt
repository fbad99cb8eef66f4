package com.garrinia.arbitragepro.domain

/** One venue's result at a price your formula can support. */
data class VenuePrice(
    val name: String,
    val expectedSale: Double,
    val sellingCosts: Double,
    val laborHours: Double,
    val laborCost: Double,
    val totalExpenses: Double,
    val net: Double,
    val maxBuy: Double,
)
