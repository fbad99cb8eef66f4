/*
 * Holds three modes, ASK, REJECT and CONTINUE, for the low-confidence case.
 */
package com.garrinia.arbitragepro.data

enum class LowConfidenceMode { ASK, REJECT, CONTINUE }
