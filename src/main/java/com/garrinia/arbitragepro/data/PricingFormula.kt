/*
 * Two-valued enum with the constants A and B, and no fields or logic.
 */
package com.garrinia.arbitragepro.data

enum class PricingFormula { A, B }
