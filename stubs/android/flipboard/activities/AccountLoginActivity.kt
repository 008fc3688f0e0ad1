// Stand-in for the account sign-in: signs in the user of the server's data file, with no credentials asked.
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Signs the user in, then closes and tells the caller of [startLogin] how it went. */
class AccountLoginActivity : FlipboardActivity() {
    /** How a sign-in ended. */
    class LoginResult(val isSuccess: Boolean)

    private var disposable: Disposable? = null
    private var requestCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.signing_in_message) })
        requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0)
        val manager = FlipboardManager.instance
        disposable = Single.fromCallable { manager.flapClient.fetchUser() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                manager.setUser(user)
                finishWith(user.uid != null)
            }, { finishWith(false) })
    }

    private fun finishWith(success: Boolean) {
        setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
        synchronized(pending) { pending.remove(requestCode) }?.invoke(LoginResult(success))
    }

    override fun onDestroy() {
        disposable?.dispose()
        // Left before the sign-in ended: the sign-in did not happen.
        if (isFinishing) synchronized(pending) { pending.remove(requestCode) }?.invoke(LoginResult(false))
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_REQUEST_CODE = "extra_request_code"
        private val pending = mutableMapOf<Int, (LoginResult) -> Unit>()

        /** Opens the sign-in; [onLoginCompleted] is told the result when it closes. */
        @JvmStatic
        fun startLogin(
            activity: FlipboardActivity,
            navFrom: String,
            skipProfileSetup: Boolean,
            isLogoutMigration: Boolean,
            requestCode: Int,
            onLoginCompleted: (LoginResult) -> Unit,
        ) {
            synchronized(pending) { pending[requestCode] = onLoginCompleted }
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_skip_profile_setup", skipProfileSetup)
                .putExtra("extra_logout_migration", isLogoutMigration)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
