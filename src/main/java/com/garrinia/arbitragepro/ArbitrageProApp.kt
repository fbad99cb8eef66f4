/*
 * Builds the app-wide settings store, item store, API client and scan engine once per process and
 * holds them on the Application. The two state flows carry shared content and invite codes from
 * the activity to navigation.
 */
package com.garrinia.arbitragepro

import android.app.Application
import com.garrinia.arbitragepro.data.Api
import com.garrinia.arbitragepro.data.ItemStore
import com.garrinia.arbitragepro.data.SettingsStore
import com.garrinia.arbitragepro.domain.ScanEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ArbitrageProApp : Application() {
    lateinit var settings: SettingsStore
        private set
    lateinit var items: ItemStore
        private set
    lateinit var api: Api
        private set
    lateinit var engine: ScanEngine
        private set

    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val pendingShare = MutableStateFlow<SharedInput?>(null)
    val pendingInvite = MutableStateFlow<String?>(null)

    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
        items = ItemStore(this)
        // These lambdas read settings.current() each time Api calls them, so a changed server URL
        // or token applies without rebuilding Api.
        api = Api(
            { settings.current().serverUrl },
            { settings.current().token },
        )
        engine = ScanEngine(appScope, api, items, settings)
        // Loading runs on the Default dispatcher, so onCreate returns before the items are loaded.
        appScope.launch { items.load() }
    }
}
