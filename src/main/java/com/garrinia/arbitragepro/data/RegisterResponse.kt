package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

// ──────────────────────────────────────────────
// Auth types
// ──────────────────────────────────────────────

@Serializable
data class RegisterResponse(val token: String, val account: Account)
