/*
 * Stores saved conversations as one JSON list in the app's files directory using Gson. Every
 * public call rereads the whole file through loadAllInternal, so nothing is cached between calls.
 */
package com.ralvivan.ai.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class HistoryManager(private val context: Context) {

    private val gson = Gson()
    private val file get() = File(context.filesDir, "chat_history.json")

    fun save(conversation: HistoryItem) {
        val all = loadAllInternal().toMutableList()
        val idx = all.indexOfFirst { it.id == conversation.id }
        if (idx >= 0) {
            all[idx] = conversation
        } else {
            all.add(conversation)
        }
        // Keeps only the 50 newest by timestamp, so saving a 51st conversation drops the oldest
        // one.
        val trimmed = all.sortedByDescending { it.timestamp }.take(50)
        file.writeText(gson.toJson(trimmed))
    }

    fun loadAll(): List<HistoryItem> {
        return loadAllInternal().sortedByDescending { it.timestamp }
    }

    fun loadById(id: String): HistoryItem? {
        return loadAllInternal().find { it.id == id }
    }

    fun delete(id: String) {
        val all = loadAllInternal().filter { it.id != id }
        // Unlike save, this writes without sorting or trimming; an unknown id just rewrites the
        // same list.
        file.writeText(gson.toJson(all))
    }

    fun clear() {
        if (file.exists()) file.delete()
    }

    private fun loadAllInternal(): List<HistoryItem> {
        if (!file.exists()) return emptyList()
        return try {
            val json = file.readText()
            val type = object : TypeToken<List<HistoryItem>>() {}.type
            // fromJson gives null for an empty file, which falls back to an empty list, as does
            // any read or parse failure.
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
