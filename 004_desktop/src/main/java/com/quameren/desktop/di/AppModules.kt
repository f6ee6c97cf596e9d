/*
 * Builds the Koin module that lazily creates one shared instance per declared type, each wired
 * from others resolved through get(). Settings flow from a Java Preferences node into one settings
 * store, and the cleanup use case is given the plugin manager's unload function.
 */
package com.quameren.desktop.di

import com.quameren.desktop.analytics.AnalyticsRepository
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.data.update.UpdateChecker
import com.quameren.desktop.data.update.UpdatePoller
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.domain.usecases.cleanup.CleanupUseCase
import com.quameren.desktop.domain.usecases.plugincleanup.PluginCleanupUseCase
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences
import com.quameren.desktop.domain.preferences.PreferenceStore
import org.koin.dsl.binds
import org.koin.dsl.module

val appModule = module {
    // Settings are persisted in the user preferences node "ipek_app".
    single<Settings> { PreferencesSettings(Preferences.userRoot().node("ipek_app")) }
    // binds makes PreferenceStore lookups return this same instance, so both interfaces share one
    // state.
    single<SettingsRepository> { SettingsPreferenceStore(get()) } binds arrayOf(PreferenceStore::class)
    single<AnalyticsTracker> { AnalyticsRepository(get()) }
    single<UpdateChecker> { UpdateChecker() }
    single<UpdatePoller> {
        UpdatePoller(driver = get())
    }
    // Requests for PluginCleanupUseCase get this same singleton.
    single<CleanupUseCase> {
        // The manager is resolved once, when the use case is first created, and the method
        // reference stays bound to that instance.
        val manager = get<WorkerPluginManager>()
        CleanupUseCase(
            settingsRepo = get(),
            unloadPlugins = manager::unloadAllPlugins
        )
    } binds arrayOf(PluginCleanupUseCase::class)
}
