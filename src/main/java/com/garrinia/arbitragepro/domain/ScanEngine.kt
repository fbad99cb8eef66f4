/*
 * Runs quick and full scans of an item as server jobs and publishes each item's scan state, keyed
 * by item id, through a shared progress flow. A start call marks the item running, uploads the
 * photos as base64, starts a job, then polls it through waitFor, which appends server progress
 * text as it goes. A finished job's result is decoded, merged into the freshly re-read item and
 * saved, and the item's entry is then marked not running, either plainly or with an error message.
 * A quick scan can chain into a full one depending on the gate and the low-confidence setting. The
 * remaining-credits flow is overwritten by each job start.
 */
package com.garrinia.arbitragepro.domain

import com.garrinia.arbitragepro.data.Api
import com.garrinia.arbitragepro.data.ApiException
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.data.ItemStore
import com.garrinia.arbitragepro.data.JobStatus
import com.garrinia.arbitragepro.data.Location
import com.garrinia.arbitragepro.data.LowConfidenceMode
import com.garrinia.arbitragepro.data.QuickResult
import com.garrinia.arbitragepro.data.Report
import com.garrinia.arbitragepro.data.SettingsStore
import com.garrinia.arbitragepro.data.appJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.TimeZone

/**
 * Moves a scan on the server into a set of observable per-item states the UI
 * can render. Scans run in the scope passed in, not in the caller's.
 */
class ScanEngine(
    private val scope: CoroutineScope,
    private val api: Api,
    private val items: ItemStore,
    private val settings: SettingsStore,
) {
    /**
     * An entry whose running flag is true makes both start methods return without doing anything
     * for that id. Finished entries stay in the map until clearError removes them.
     */
    private val _progress = MutableStateFlow<Map<String, ScanProgress>>(emptyMap())
    val progress: StateFlow<Map<String, ScanProgress>> = _progress.asStateFlow()

    private val _credits = MutableStateFlow<Int?>(null)
    val credits: StateFlow<Int?> = _credits.asStateFlow()
    fun setCredits(v: Int?) { _credits.value = v }

    // ---- the pass/fail decision -----------------------------------------
    // Kept apart from anything touching the server: given nothing but a
    // quick result and the settings, the outcome is answered entirely on the
    // phone, with no network in between.
    fun gate(q: QuickResult, s: AppSettings): Gate = when {
        // Checked first, so a result that is both below minimum and low confidence counts as
        // BELOW_MINIMUM.
        Pricing.belowMinimum(q, s) -> Gate.BELOW_MINIMUM
        q.confidence == "low" -> Gate.LOW_CONFIDENCE
        else -> Gate.PASS
    }

    /**
     * Drops the item's whole entry, including its messages and finished state, not only the error
     * text.
     */
    fun clearError(id: String) = _progress.update { it - id }
    private fun set(id: String, p: ScanProgress) = _progress.update { it + (id to p) }
    /**
     * Creates a running entry if none exists. A message equal to the last one is skipped, so polls
     * reporting "A", "A", "B" leave two messages.
     */
    private fun add(id: String, msg: String) = _progress.update { m ->
        val cur = m[id] ?: ScanProgress(running = true)
        if (cur.messages.lastOrNull() == msg) m else m + (id to cur.copy(messages = cur.messages + msg))
    }

    /**
     * No location is sent when the zip is blank; the time zone is the device default.
     */
    private fun location(s: AppSettings): Location? =
        if (s.zip.isBlank()) null else Location(s.zip, s.city, s.region, TimeZone.getDefault().id)

    /** Polls every 1.5 s until the job is done or failed. API errors are
     *  retried; more than 20 in a row rethrows the last one. */
    private suspend fun waitFor(id: String, jobId: String): JobStatus {
        var failures = 0
        while (true) {
            try {
                val st = api.job(jobId)
                // Reset on every successful poll, so only consecutive failures count. Exceptions
                // other than ApiException propagate at once.
                failures = 0
                // Placeholder texts are filtered out so only real progress reaches the messages
                // list.
                val msg = st.progress?.takeUnless {
                    it.isBlank() || it == "Done" || it == "Starting" || it == "Waiting to start"
                }
                if (msg != null) add(id, msg)
                // Any other status keeps the loop going with no overall time limit.
                if (st.status == "done" || st.status == "failed") return st
            } catch (e: ApiException) {
                failures++
                if (failures > 20) throw e
            }
            delay(1500)
        }
    }

    fun startQuick(item: Item, thenFull: Boolean) {
        if (_progress.value[item.id]?.running == true) return
        set(item.id, ScanProgress(true, "quick", listOf("Uploading photos")))
        scope.launch {
            try {
                val s = settings.current()
                val photos = Photos.base64(item.photos.map { items.photoFile(item.id, it) })
                // The round is one more than the stored count, and the previous quick result goes
                // along with the request.
                val round = item.quickRounds + 1
                val start = api.startQuick(photos, item.notes, item.askingPrice, location(s), round, item.quick)
                _credits.value = start.creditsRemaining
                val st = waitFor(item.id, start.jobId)
                if (st.status == "failed") throw ApiException(st.error ?: "The quick check failed.")
                // A done job must carry a result; a null result or a decode failure lands in the
                // catch below as an error state.
                val q: QuickResult = appJson.decodeFromJsonElement(st.result!!)
                val gate = gate(q, s)
                val status = when {
                    gate == Gate.BELOW_MINIMUM -> ItemStatus.REJECTED
                    gate == Gate.LOW_CONFIDENCE && s.lowConfidence == LowConfidenceMode.REJECT -> ItemStatus.REJECTED
                    else -> ItemStatus.SCANNED
                }
                // Re-reads the stored item so changes saved during the scan are kept. Cost and
                // credits are added to the existing totals.
                val cur = items.get(item.id) ?: item
                val saved = items.save(cur.copy(
                    status = status, quick = q, quickRounds = round,
                    aiCostUsd = cur.aiCostUsd + st.costUsd,
                    creditsSpent = cur.creditsSpent + st.credits,
                ))
                set(item.id, ScanProgress(false, "quick"))
                // The progress entry was just set to not running, so startFull's guard lets the
                // chained call through. If the gate is LOW_CONFIDENCE with CONTINUE, the item is
                // SCANNED and the full report starts. With REJECT, it is REJECTED and nothing
                // follows. With any other mode, it is SCANNED but no full report starts.
                val proceed = gate == Gate.PASS || (gate == Gate.LOW_CONFIDENCE && s.lowConfidence == LowConfidenceMode.CONTINUE)
                // Passes the saved copy so the full request carries the new quick result.
                if (thenFull && proceed) startFull(saved)
            } catch (e: Exception) {
                set(item.id, ScanProgress(false, "quick", error = e.message ?: "The quick check failed."))
            }
        }
    }

    fun startFull(item: Item) {
        if (_progress.value[item.id]?.running == true) return
        set(item.id, ScanProgress(true, "full", listOf("Uploading photos")))
        // Any exception inside, not only ApiException, ends as a non-running "full" entry with the
        // exception's message.
        scope.launch {
            try {
                val s = settings.current()
                val photos = Photos.base64(item.photos.map { items.photoFile(item.id, it) })
                val start = api.startFull(photos, item.notes, item.askingPrice, location(s), item.quick)
                _credits.value = start.creditsRemaining
                val st = waitFor(item.id, start.jobId)
                if (st.status == "failed") throw ApiException(st.error ?: "The full report failed.")
                val report: Report = appJson.decodeFromJsonElement(st.result!!)
                val cur = items.get(item.id) ?: item
                // A full report promotes REJECTED or DRAFT items to SCANNED; any other status is
                // kept as it is.
                val status = when (cur.status) { ItemStatus.REJECTED, ItemStatus.DRAFT -> ItemStatus.SCANNED; else -> cur.status }
                items.save(cur.copy(
                    status = status, report = report,
                    aiCostUsd = cur.aiCostUsd + st.costUsd,
                    creditsSpent = cur.creditsSpent + st.credits,
                ))
                set(item.id, ScanProgress(false, "full"))
            } catch (e: Exception) {
                set(item.id, ScanProgress(false, "full", error = e.message ?: "The full report failed."))
            }
        }
    }
}
