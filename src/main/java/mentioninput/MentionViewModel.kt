/*
 * Holds the state of a comment being typed with @mentions: the field value, the text with its
 * mentions, and user suggestions. Typing updates the field, drops mentions whose "@name" has gone
 * from the text, and starts a delayed search for an "@name" right before the cursor. Every other
 * call rewrites the whole input through setInput, which also cancels any pending search and clears
 * suggestions.
 */
package mentioninput

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mentions.AuthorMention
import mentions.MentionState

/**
 * The comment being typed: its text field, its text with the users mentioned in it, and the users to suggest
 * while an "@name" is being typed ([searchUsers] asks the server for those whose name starts so).
 */
class MentionViewModel(
    private val searchUsers: suspend (String) -> List<AuthorMention>,
) : ViewModel() {
    private val _textFieldValue = MutableStateFlow(TextFieldValue())
    val textFieldValue: StateFlow<TextFieldValue> = _textFieldValue.asStateFlow()

    private val _mentionString = MutableStateFlow(MentionState())
    val mentionString: StateFlow<MentionState> = _mentionString.asStateFlow()

    private val _mentionSuggestions = MutableStateFlow<List<AuthorMention>>(emptyList())
    val mentionSuggestions: StateFlow<List<AuthorMention>> = _mentionSuggestions.asStateFlow()

    /** Whose draft the input holds (a thread id). */
    private var draftKey: String? = null
    /**
     * The pending suggestion search; each new query or input reset cancels it, so only the latest
     * one can set suggestions.
     */
    private var searchJob: Job? = null

    /**
     * Puts the saved draft of [key] in the input. When the input already holds that draft it is kept, being
     * the newer of the two.
     */
    fun setMentions(key: String, state: MentionState) {
        if (key == draftKey) return
        draftKey = key
        setInput(state.text, state.mentions)
    }

    fun onTextFieldValueChange(value: TextFieldValue) {
        _textFieldValue.value = value
        // A mention stays while its "@name" appears anywhere in the text. A name typed by hand is
        // never added here; only selectMention and setReplyTarget add users.
        val kept = _mentionString.value.mentions.filter { value.text.contains("@" + it.name) }
        _mentionString.value = MentionState(value.text, kept)
        // A null query (no "@name" at the cursor) clears the suggestions.
        searchSuggestions(mentionQuery(value))
    }

    /** Puts [mention] in place of the "@name" being typed. */
    fun selectMention(mention: AuthorMention) {
        val value = _textFieldValue.value
        val query = mentionQuery(value) ?: return
        val cursor = value.selection.start
        // The "@" sits query.length + 1 before the cursor: with "hi @an" and the cursor at 6, the
        // query "an" gives start 3.
        val start = cursor - query.length - 1
        val inserted = "@" + mention.name + " "
        val text = value.text.substring(0, start) + inserted + value.text.substring(cursor)
        // distinct keeps a user listed once when mentioned twice.
        val mentions = (_mentionString.value.mentions + mention).distinct()
        // The text after the cursor is kept, and the cursor lands after the added space: choosing
        // "anna" puts it at 3 + "@anna ".length = 9.
        setInput(text, mentions, start + inserted.length)
    }

    /** Starts the text with [mention] (the author replied to), or ends it so when [prepend] is false. */
    fun setReplyTarget(mention: AuthorMention, prepend: Boolean) {
        val current = _mentionString.value
        val token = "@" + mention.name + " "
        val text = when {
            // When "@name " is already in the text, the text is left as is, so repeated calls
            // don't stack it.
            current.text.contains(token) -> current.text
            prepend -> token + current.text
            else -> current.text + token
        }
        setInput(text, (current.mentions + mention).distinct())
    }

    /** Takes [mention] (the author no longer replied to) out of the text. */
    fun clearReplyTarget(mention: AuthorMention) {
        val current = _mentionString.value
        // Only the first "@name " that is followed by a space is removed.
        val text = current.text.replaceFirst("@" + mention.name + " ", "")
        // The removed user is dropped, along with any other user whose "@name" no longer appears.
        setInput(text, current.mentions.filter { it != mention && text.contains("@" + it.name) })
    }

    fun clearInput() {
        setInput("", emptyList())
    }

    private fun setInput(text: String, mentions: List<AuthorMention>, cursor: Int = text.length) {
        // The pending search is cancelled and suggestions cleared, so a replaced input starts with
        // none.
        searchJob?.cancel()
        _mentionSuggestions.value = emptyList()
        // The cursor defaults to the end of the new text.
        _textFieldValue.value = TextFieldValue(text, TextRange(cursor))
        _mentionString.value = MentionState(text, mentions)
    }

    private fun searchSuggestions(query: String?) {
        searchJob?.cancel()
        if (query == null) {
            _mentionSuggestions.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // Waits for a pause in typing before asking the server.
            delay(150L)
            // A failed search leaves no suggestions instead of ending the coroutine with an error.
            _mentionSuggestions.value = runCatching { searchUsers(query) }.getOrDefault(emptyList())
        }
    }

    /** The name being typed after an "@" right before the cursor ("" just after the "@"), or null. */
    private fun mentionQuery(value: TextFieldValue): String? {
        // With a selected range there is no single cursor position to complete at.
        if (!value.selection.collapsed) return null
        // coerceIn keeps substring in bounds if the selection lies past the end of the text.
        val beforeCursor = value.text.substring(0, value.selection.start.coerceIn(0, value.text.length))
        val at = beforeCursor.lastIndexOf('@')
        if (at < 0) return null
        // The "@" must start the text or follow whitespace, so "me@mail" gives no query.
        if (at > 0 && !beforeCursor[at - 1].isWhitespace()) return null
        val query = beforeCursor.substring(at + 1)
        // Only letters, digits, "_" and "." are allowed: once a space is typed after "@ann", the
        // query is null and suggestions close.
        return query.takeIf { q -> q.all { it.isLetterOrDigit() || it == '_' || it == '.' } }
    }
}
