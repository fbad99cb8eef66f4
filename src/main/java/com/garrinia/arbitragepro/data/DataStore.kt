package com.garrinia.arbitragepro.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, read and written by [SettingsStore]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
