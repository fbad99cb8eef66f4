package com.garrinia.arbitragepro.domain

/** Progress of a running scan. */
data class ScanProgress(
    val running: Boolean = false,
    val kind: String = "",
    val messages: List<String> = emptyList(),
    val error: String? = null,
)
