package com.garrinia.arbitragepro.domain

/** Outcome of weighing a max buy price against the asking price. */
enum class Verdict { BUY, OFFER, PASS, NO_ASK }
