/*
 * Gives access to the app's preferences and refreshes sections from the server on the io
 * scheduler, logging rather than throwing any failure.
 */
package flipboard.service

import android.content.SharedPreferences
import android.util.Log
import flipboard.util.FLLog
import io.reactivex.rxjava3.schedulers.Schedulers

/** The app's default preferences. */
fun defaultSharedPreferences(): SharedPreferences = FlipboardManager.instance.sharedPreferences

/**
 * Reloads [section] from the server, off the main thread: its description always; its first page of items too when
 * [reloadItems], or when it has none yet and [loadIfEmpty].
 */
fun updateSection(section: Section, reloadItems: Boolean, loadIfEmpty: Boolean) {
    Schedulers.io().scheduleDirect {
        try {
            val page = FlipboardManager.instance.flapClient.fetchSectionPage(section.remoteId, null)
            section.updateFrom(page.section)
            // Example: with reloadItems false and loadIfEmpty true, a section that already has
            // items keeps them and only its description changes; an empty one gets the fetched
            // page's items and page key.
            if (reloadItems || (loadIfEmpty && section.items.isEmpty())) section.replaceItems(page.items, page.pageKey)
        } catch (e: Exception) {
            Log.w(FLLog.tag, "update of ${section.remoteId} failed", e)
        }
    }
}
