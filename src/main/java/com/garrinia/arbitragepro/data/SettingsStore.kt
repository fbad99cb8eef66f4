/*
 * Reads and writes the app's settings as one AppSettings value through the Preferences DataStore
 * that context.dataStore returns. Reads map the stored preferences to AppSettings and take any
 * missing or unrecognized value from a default AppSettings. Writes run the caller's transform on
 * the current stored settings inside one edit and then write back every field. Enum fields are
 * stored by name and decoded with enumOr.
 */
package com.garrinia.arbitragepro.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * App settings stored in Preferences DataStore.
 * The only credential kept here is the session [AppSettings.token].
 */
class SettingsStore(private val context: Context) {

    /**
     * Each emission of the DataStore data is mapped, so collectors get a fresh AppSettings
     * whenever the stored preferences change.
     */
    val flow: Flow<AppSettings> = context.dataStore.data.map { it.toSettings() }

    /**
     * Suspends until the first emission arrives and returns that snapshot.
     */
    suspend fun current(): AppSettings = flow.first()

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // The transform receives settings read from the same prefs being edited, so read, modify
        // and write happen in one DataStore edit and are applied atomically.
        context.dataStore.edit { prefs ->
            val next = transform(prefs.toSettings())
            // A null token removes the key, which makes toSettings read it back as null instead of
            // as a stored value.
            if (next.token == null) prefs.remove(Keys.token) else prefs[Keys.token] = next.token
            prefs[Keys.accountName] = next.accountName
            prefs[Keys.isAdmin] = next.isAdmin
            prefs[Keys.serverUrl] = next.serverUrl
            prefs[Keys.zip] = next.zip
            prefs[Keys.city] = next.city
            prefs[Keys.region] = next.region
            // Enums are saved by constant name, so renaming a constant makes previously saved
            // values fall back to the default on the next read.
            prefs[Keys.formula] = next.formula.name
            prefs[Keys.multiplier] = next.multiplier
            prefs[Keys.rejectionMin] = next.rejectionMin
            prefs[Keys.lowConfidence] = next.lowConfidence.name
            prefs[Keys.laborRate] = next.laborRate
            prefs[Keys.photos] = next.photosInReports.name
            prefs[Keys.exportFormat] = next.exportFormat.name
            prefs[Keys.setupDone] = next.setupDone
        }
    }

    private fun Preferences.toSettings(): AppSettings {
        // Every field is initialized from this default instance when its key is absent.
        val d = AppSettings()
        return AppSettings(
            token = this[Keys.token],
            accountName = this[Keys.accountName] ?: d.accountName,
            isAdmin = this[Keys.isAdmin] ?: d.isAdmin,
            serverUrl = this[Keys.serverUrl].orEmpty().ifBlank { d.serverUrl },
            zip = this[Keys.zip] ?: d.zip,
            city = this[Keys.city] ?: d.city,
            region = this[Keys.region] ?: d.region,
            formula = enumOr(this[Keys.formula], d.formula),
            multiplier = this[Keys.multiplier] ?: d.multiplier,
            rejectionMin = this[Keys.rejectionMin] ?: d.rejectionMin,
            lowConfidence = enumOr(this[Keys.lowConfidence], d.lowConfidence),
            laborRate = this[Keys.laborRate] ?: d.laborRate,
            photosInReports = enumOr(this[Keys.photos], d.photosInReports),
            exportFormat = enumOr(this[Keys.exportFormat], d.exportFormat),
            setupDone = this[Keys.setupDone] ?: d.setupDone,
        )
    }

    /**
     * Matching is an exact, case-sensitive comparison with the constant names, and a null name or
     * an unknown name returns default.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        name?.let { n -> enumValues<T>().firstOrNull { it.name == n } } ?: default

    /**
     * These strings are the names stored on disk, so changing one leaves the old value unread and
     * that field reverts to its default.
     */
    private object Keys {
        val token = stringPreferencesKey("token")
        val accountName = stringPreferencesKey("account_name")
        val isAdmin = booleanPreferencesKey("is_admin")
        val serverUrl = stringPreferencesKey("server_url")
        val zip = stringPreferencesKey("zip")
        val city = stringPreferencesKey("city")
        val region = stringPreferencesKey("region")
        val formula = stringPreferencesKey("formula")
        val multiplier = doublePreferencesKey("multiplier")
        val rejectionMin = doublePreferencesKey("rejection_min")
        val lowConfidence = stringPreferencesKey("low_confidence")
        val laborRate = doublePreferencesKey("labor_rate")
        val photos = stringPreferencesKey("photos_in_reports")
        val exportFormat = stringPreferencesKey("export_format")
        val setupDone = booleanPreferencesKey("setup_done")
    }
}
