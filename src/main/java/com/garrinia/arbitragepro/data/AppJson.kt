package com.garrinia.arbitragepro.data

import kotlinx.serialization.json.Json

/**
 * The one Json the app uses for server replies and saved items. Server replies carry keys the
 * classes don't have, so unknown keys are skipped instead of failing the decode.
 */
val appJson: Json = Json { ignoreUnknownKeys = true }
