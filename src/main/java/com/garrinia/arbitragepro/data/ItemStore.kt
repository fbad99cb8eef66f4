package com.garrinia.arbitragepro.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the items/{id}/item.json records under the app's files dir and the app's single source
 * of truth for the item list. Records are written via temp file + rename, and all access is
 * serialized by one Mutex.
 */
class ItemStore(context: Context) {
    private val root = File(context.filesDir, "items").apply { mkdirs() }
    private val mutex = Mutex()
    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    fun dir(id: String): File = File(root, id).also { it.mkdirs() }

    fun photoFile(id: String, name: String): File = File(dir(id), name)

    /**
     * Loads all records into the flow; folders without a readable record and drafts older
     * than 24h are deleted.
     */
    suspend fun load() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val now = System.currentTimeMillis()
            val loaded = root.listFiles()?.mapNotNull { dir ->
                val file = File(dir, "item.json")
                val item = runCatching { appJson.decodeFromString<Item>(file.readText()) }.getOrNull()
                // A record that fails to read or decode also lands here, so its whole folder goes;
                // the draft limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                if (item == null ||
                    (item.status == ItemStatus.DRAFT && now - item.updatedAt > 24 * 60 * 60 * 1000L)
                ) {
                    dir.deleteRecursively()
                    null
                } else {
                    item
                }
            }.orEmpty()
            _items.value = loaded.sortedByDescending { it.createdAt }
        }
    }

    /** A fresh, unsaved item with a new id (its folder is created on first save). */
    fun newDraft(): Item = Item(
        id = UUID.randomUUID().toString(),
        createdAt = System.currentTimeMillis(),
    )

    /**
     * Reads the in-memory list without the lock; null before load() or after delete.
     */
    fun get(id: String): Item? = _items.value.find { it.id == id }

    suspend fun save(item: Item): Item = withContext(Dispatchers.IO) {
        mutex.withLock {
            val stamped = item.copy(updatedAt = System.currentTimeMillis())
            val target = File(dir(item.id), "item.json")
            val temp = File(dir(item.id), "item.json.tmp")
            temp.writeText(appJson.encodeToString(stamped))
            // Writing to a temp file and renaming it over item.json keeps a crash mid-write from
            // leaving a half-written record.
            temp.renameTo(target)
            // Drops any entry with the same id first, so saving twice never duplicates it.
            _items.value = (_items.value.filterNot { it.id == item.id } + stamped)
                .sortedByDescending { it.createdAt }
            stamped
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // File(root, id) rather than dir(id), which would recreate the folder.
            File(root, id).deleteRecursively()
            _items.value = _items.value.filterNot { it.id == id }
        }
    }
}
