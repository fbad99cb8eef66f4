/*
 * Serializable release details; every field has a default, so any may be absent.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class LatestApp(val versionCode: Int = 0, val versionName: String = "", val url: String = "")
