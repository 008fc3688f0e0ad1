/*
 * Builds an editor screen in code: a title field, a description field, an error line and a save
 * button, each filled from the extras that createIntent puts in. Save checks the title, shows a
 * progress dialog the user cannot cancel and sends the update through the network service on an io
 * thread. The result comes back on the main thread. The pending request is held in saving, which
 * both blocks a second save and lets onDestroy dispose it. Success returns RESULT_OK and closes
 * the screen; a failure writes its message into the error line.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.disposables.Disposable
import rxhelpers.subscribeOnIoObserveOnMain

/**
 * The owner's editor of a magazine's title and description. Save sends them to the server and closes with
 * [Activity.RESULT_OK]; a failed save keeps the editor open with the server's message.
 */
class MagazineEditorActivity : BaseActivity() {
    private lateinit var titleField: EditText
    private lateinit var descriptionField: EditText
    private lateinit var errorView: TextView
    private var saving: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = intent.getStringExtra(EXTRA_REMOTE_ID)
        // Without the magazine's remote id there is nothing to update, so the screen closes before
        // any view is built.
        if (remoteId == null) {
            finish()
            return
        }
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        titleField = EditText(this).apply {
            id = R.id.magazine_editor_title
            setHint(R.string.magazine_editor_title_hint)
            setSingleLine(true)
            // A missing extra leaves the field empty.
            setText(intent.getStringExtra(EXTRA_TITLE))
        }
        descriptionField = EditText(this).apply {
            id = R.id.magazine_editor_description
            setHint(R.string.magazine_editor_description_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(intent.getStringExtra(EXTRA_DESCRIPTION))
        }
        errorView = TextView(this).apply { id = R.id.magazine_editor_error }
        val saveButton = Button(this).apply {
            id = R.id.magazine_editor_save
            setText(R.string.save_button)
            // The click handler captures remoteId, which was already checked to be non-null.
            setOnClickListener { save(remoteId) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(titleField)
            addView(descriptionField)
            addView(errorView)
            addView(saveButton)
        })
    }

    private fun save(remoteId: String) {
        // Both texts are trimmed, so a title made only of spaces counts as empty. For example, "
        // " becomes "" and shows the required message without sending any request.
        val title = titleField.text.toString().trim()
        if (title.isEmpty()) {
            errorView.setText(R.string.magazine_editor_title_required)
            return
        }
        // While a save is pending, further taps do nothing until doFinally clears the field.
        if (saving != null) return
        // The dialog cannot be cancelled, so the user cannot dismiss the wait while the request is
        // still running.
        progressDialog().setMessage(R.string.editing_magazine_progress_text).setCancelable(false).show()
        saving = FlipboardManager.getInstance().getNetworkService()
            .updateMagazine(remoteId, title, descriptionField.text.toString().trim())
            .subscribeOnIoObserveOnMain()
            .doFinally {
                // doFinally runs after success, after an error and after disposal, so the guard
                // and the dialog are reset in every case.
                saving = null
                dismissProgressDialog()
            }
            .subscribe({
                setResult(Activity.RESULT_OK)
                finish()
            }, { error ->
                errorView.text = error.message ?: getString(R.string.edit_magazine_error_message)
            })
    }

    override fun onDestroy() {
        // Disposing a pending save stops its success and error callbacks from reaching a screen
        // that is being destroyed.
        saving?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_REMOTE_ID = "magazine_remote_id"
        private const val EXTRA_TITLE = "magazine_title"
        private const val EXTRA_DESCRIPTION = "magazine_description"

        /**
         * The title and description may be null; the editor then opens with those fields empty.
         */
        fun createIntent(context: Context, remoteId: String, title: String?, description: String?): Intent =
            Intent(context, MagazineEditorActivity::class.java)
                .putExtra(EXTRA_REMOTE_ID, remoteId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DESCRIPTION, description)
    }
}
