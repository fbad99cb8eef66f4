package com.garrinia.arbitragepro.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colours of the four buy verdicts: a strong colour, the text on it, and a soft container. */
@Immutable
data class VerdictColors(
    val buy: Color,
    val onBuy: Color,
    val buyContainer: Color,
    val offer: Color,
    val onOffer: Color,
    val offerContainer: Color,
    val pass: Color,
    val onPass: Color,
    val passContainer: Color,
    val noAsk: Color,
    val noAskContainer: Color,
)
