/*
 * Holds the chat screen's Compose-observable state and routes each submitted line either to a
 * local number-guessing game or to a streamed model reply. Input goes from sendMessage into
 * handleInput, which picks startGame, processGuess, stopGame or sendToApi, and each of these
 * appends a user and assistant message pair to messages before saving through historyManager.
 * currentHistoryId ties every save to one history entry until clearHistory or deleting that entry
 * resets it. On the streaming path the last message is a placeholder that the chunk, completion
 * and error callbacks rewrite in place.
 */
package com.ralvivan.ai.ui.chat

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvivan.ai.data.A1RApiClient
import com.ralvivan.ai.data.ChatMessage
import com.ralvivan.ai.data.ChatSettings
import com.ralvivan.ai.data.HistoryItem
import com.ralvivan.ai.data.HistoryManager
import com.ralvivan.ai.data.ModelInfo
import com.ralvivan.ai.data.Models
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val apiClient = A1RApiClient()
    private val historyManager = HistoryManager(application)

    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set

    var settings by mutableStateOf(ChatSettings())
        private set

    var isStreaming by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var inputText by mutableStateOf("")

    // ========== Theme ==========
    var isDarkMode by mutableStateOf(false)
        private set

    fun toggleTheme() { isDarkMode = !isDarkMode }

    // ========== Game ==========
    var isGameActive by mutableStateOf(false)
        private set
    private var gameTarget = 0
    /**
     * Reset to 7 by each startGame and decremented once per numeric guess, out-of-range guesses
     * included.
     */
    var gameAttempts by mutableStateOf(7)
        private set
    /**
     * Every guess of the current round in order, listed in the win message and cleared when a
     * round starts.
     */
    private val gameGuesses = mutableListOf<Int>()

    /**
     * Falls back to the first model when settings.modelId matches none; Models.ALL must not be
     * empty, or first() throws.
     */
    val currentModel: ModelInfo
        get() = Models.ALL.find { it.id == settings.modelId } ?: Models.ALL.first()

    var historyItems by mutableStateOf<List<HistoryItem>>(emptyList())
        private set

    /**
     * The latest streaming coroutine, cancelled by loadHistory and clearHistory.
     */
    private var streamJob: Job? = null
    private var currentHistoryId: String? = null

    /**
     * Empty text and input during a reply are dropped. "/guess" restarts even a running game, and
     * numbers count as guesses only while a game runs, so "42" with no game goes to the API.
     * "/stop" with no game adds nothing and is not sent.
     */
    fun handleInput(text: String) {
        if (text.isEmpty() || isStreaming) return
        inputText = ""

        when {
            text == "/guess" || text == "/game" -> startGame()
            isGameActive && text.toIntOrNull() != null -> {
                processGuess(text.toInt())
            }
            text == "/stop" -> stopGame()
            else -> {
                sendToApi(text)
            }
        }
    }

    fun refreshHistory() {
        historyItems = historyManager.loadAll()
    }

    fun saveHistory() {
        if (messages.isEmpty()) return
        val first = messages.firstOrNull { it.role == "user" }
        // The id is kept if one exists, else the first 8 characters of a random UUID; the title is
        // the first user message cut to 40 characters, or a fixed fallback.
        val item = HistoryItem(
            id = currentHistoryId ?: UUID.randomUUID().toString().take(8),
            title = (first?.content ?: "新对话").take(40),
            modelName = currentModel.name,
            messageCount = messages.size,
            messages = messages.toList()
        )
        historyManager.save(item)
        currentHistoryId = item.id
        refreshHistory()
    }

    fun loadHistory(id: String) {
        // An unknown id leaves the current conversation untouched.
        val item = historyManager.loadById(id) ?: return
        // A reply still streaming would write into the loaded conversation, so it is cancelled.
        streamJob?.cancel()
        isStreaming = false
        messages = item.messages
        currentHistoryId = item.id
        isGameActive = false
    }

    fun deleteHistory(id: String) {
        historyManager.delete(id)
        // Clearing the id makes the next save start a new entry instead of rewriting the deleted
        // one.
        if (currentHistoryId == id) currentHistoryId = null
        refreshHistory()
    }

    override fun onCleared() {
        super.onCleared()
        // A non-empty conversation is saved when the view model is destroyed.
        if (messages.isNotEmpty()) saveHistory()
    }

    // ========== Game Logic ==========

    private fun startGame() {
        // The target is drawn from 1 to 100 inclusive.
        gameTarget = (1..100).random()
        gameAttempts = 7
        gameGuesses.clear()
        isGameActive = true
        val userMessage = ChatMessage(role = "user", content = "/guess")
        val aiMessage = ChatMessage(role = "assistant", content = "游戏开始！我已想好一个 1 到 100 之间的数字。\n你共有 7 次机会，输入数字开始猜测吧！")
        messages = messages + listOf(userMessage, aiMessage)
        saveHistory()
    }

    private fun processGuess(guess: Int) {
        // The decrement comes before the range check, so an out-of-range guess also costs an
        // attempt.
        gameAttempts--
        gameGuesses.add(guess)

        val userMessage = ChatMessage(role = "user", content = guess.toString())
        var reply: String

        if (guess !in 1..100) {
            reply = "请输入 1 到 100 之间的数字！"
        } else if (guess == gameTarget) {
            isGameActive = false
            reply = "恭喜你猜对了！数字就是 $gameTarget。\n你的猜测记录：${gameGuesses.joinToString(", ")}"
        } else if (guess < gameTarget) {
            reply = "太小了！(还剩 $gameAttempts 次机会)"
        } else {
            reply = "太大了！(还剩 $gameAttempts 次机会)"
        }

        // A correct guess has already set isGameActive false, so a win on the last attempt gets no
        // game-over text. Otherwise, with 3 or 4 attempts left the reply adds encouragement, and
        // with 1 or 2 it adds a warning.
        if (gameAttempts <= 0 && isGameActive) {
            isGameActive = false
            reply += "\n\n游戏结束！正确的数字是 $gameTarget。"
        } else if (isGameActive) {
            reply += if (gameAttempts <= 2) " 最后几次机会了，仔细想想！"
                     else if (gameAttempts <= 4) " 加油！" else ""
        }

        val aiMessage = ChatMessage(role = "assistant", content = reply)
        messages = messages + listOf(userMessage, aiMessage)
        saveHistory()
    }

    private fun stopGame() {
        // Outside a game, "/stop" adds no messages and saves nothing.
        if (!isGameActive) return
        isGameActive = false
        val userMessage = ChatMessage(role = "user", content = "/stop")
        val aiMessage = ChatMessage(role = "assistant", content = "游戏已终止。正确答案是 $gameTarget。")
        messages = messages + listOf(userMessage, aiMessage)
        saveHistory()
    }

    // ========== API ==========

    fun sendMessage() {
        handleInput(inputText.trim())
    }

    private fun sendToApi(text: String) {
        // The conversation so far is saved under its current id, which the save on completion
        // reuses, so one conversation stays one entry.
        saveHistory()
        val userMessage = ChatMessage(role = "user", content = text)
        // This placeholder must stay last; every callback below replaces messages.last() and
        // assumes it is this message.
        val aiMessage = ChatMessage(role = "assistant", content = "", isLoading = true, isStreaming = true)
        messages = messages + listOf(userMessage, aiMessage)
        isStreaming = true
        errorMessage = null

        streamJob = viewModelScope.launch {
            try {
                val sb = StringBuilder()
                // Each chunk is added to sb and the whole text so far replaces the placeholder,
                // which clears isLoading while isStreaming stays true until onComplete. onError
                // keeps any partial text and shows the failure only if nothing arrived.
                apiClient.streamChatAsync(
                    modelId = settings.modelId,
                    modelName = settings.modelName,
                    messages = buildContextMessages(),
                    systemPrompt = settings.systemPrompt,
                    temperature = settings.temperature,
                    onChunk = { chunk ->
                        sb.append(chunk)
                        messages = messages.dropLast(1) + listOf(
                            messages.last().copy(content = sb.toString(), isLoading = false)
                        )
                    },
                    onComplete = {
                        messages = messages.dropLast(1) + listOf(
                            messages.last().copy(content = sb.toString(), isLoading = false, isStreaming = false)
                        )
                        isStreaming = false
                        saveHistory()
                    },
                    onError = { e ->
                        val last = messages.last()
                        messages = messages.dropLast(1) + listOf(
                            last.copy(
                                content = last.content.ifEmpty { "请求失败: ${e.message}" },
                                isLoading = false,
                                isStreaming = false
                            )
                        )
                        errorMessage = e.message
                        isStreaming = false
                    }
                )
            } catch (e: Exception) {
                // An exception thrown by the call itself overwrites the last message's content,
                // unlike onError, which keeps partial text.
                val last = messages.last()
                messages = messages.dropLast(1) + listOf(
                    last.copy(content = "请求失败: ${e.message}", isLoading = false, isStreaming = false)
                )
                errorMessage = e.message
                isStreaming = false
            }
        }
    }

    /**
     * With maxContext 5 the last 10 messages are taken and then filtered. The new placeholder is
     * among them and gets dropped, so at most 9 are sent.
     */
    private fun buildContextMessages(): List<Pair<String, String>> {
        return messages.takeLast(settings.maxContext * 2).mapNotNull { msg ->
            if (msg.isLoading || msg.isStreaming || msg.content.isEmpty()) null
            else msg.role to msg.content
        }
    }

    fun switchModel(modelId: String) {
        // An unknown id changes nothing.
        val model = Models.ALL.find { it.id == modelId } ?: return
        settings = settings.copy(modelId = model.id, modelName = model.name)
    }

    fun updateTemperature(temp: Float) { settings = settings.copy(temperature = temp) }
    fun updateSystemPrompt(prompt: String) { settings = settings.copy(systemPrompt = prompt) }

    fun clearHistory() {
        // The conversation is saved before the reset. The null id then makes the next save create
        // a new entry.
        saveHistory()
        messages = emptyList()
        errorMessage = null
        streamJob?.cancel()
        isStreaming = false
        isGameActive = false
        currentHistoryId = null
    }

    fun dismissError() {
        errorMessage = null
    }
}
