/*
 * Shows a header that pre-fills the account's email, lets the user edit it, and sends it to the
 * Flap user service for confirmation when the button is tapped. onFinishInflate finds the four
 * child views, wires the button to submitEmail and logs a display event. onMeasure and onLayout
 * stack the title and message, then put the field and button on one row below them. The request
 * runs on the IO scheduler and its result is handled on the main thread, where success opens a
 * follow-up dialog and failure opens an error dialog. Every dialog needs the activity field, which
 * onFinishInflate or setActivity must fill; while it is null, results and errors are dropped
 * without any dialog.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import dialog.AlertDialogBuilder;
import dialog.DialogCallback;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.AlignedLinearLayout;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import observer.FlapObserver;

import schedulers.MainThread;

import textutil.StringUtils;

import threads.IoThread;

/**
 * Header view asking the user to confirm their email address.
 */
public class ConfirmEmailHeaderView extends AlignedLinearLayout {

    private FLTextView titleView;
    private FLTextView messageView;
    private FLEditText emailField;
    private FLButton confirmButton;
    /**
     * Host for every dialog this view shows; when it is null, submit results and errors are
     * ignored and no dialog appears.
     */
    FlipboardActivity activity;

    public ConfirmEmailHeaderView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Stores true under the bypass key in the app's shared preferences and then asks the manager
     * to refresh the user, so anything that reads the flag after the refresh sees it set. This
     * class never clears the flag.
     */
    public static void bypassConfirmEmailPrompt() {
        SharedPreferences prefs = FlipboardManager.getInstance().getSharedPreferences();
        prefs.edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance().refreshUser();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The dialogs need the screen the header is on; setActivity can still name another one.
        if (getContext() instanceof FlipboardActivity) activity = (FlipboardActivity) getContext();
        titleView = findViewById(R.id.confirm_email_title);
        messageView = findViewById(R.id.confirm_email_message);
        emailField = findViewById(R.id.confirm_email_user_email);
        confirmButton = findViewById(R.id.confirm_email_confirm_button);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        // Set email as current user email by default
        String defaultEmail = FlipboardManager.getInstance().getAccountManager().getAccount("flipboard").getEmail();
        // The field starts with the email of the account stored under the "flipboard" key, so a
        // user who does not edit it resubmits that same address.
        emailField.setText(defaultEmail);

        // Log display action
        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        eventLog.set("type", "confirm_email");
        eventLog.submit();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both row children get this same inner height, the height between the paddings, and the
        // same CENTER gravity, so the field and button share one band.
        int contentHeight = b - t - getPaddingTop() - getPaddingBottom();
        int outerLeft = getPaddingLeft();
        int outerRight = r - l - getPaddingRight();
        int y = getPaddingTop();

        // Each placeVertical result is added to y, so the message starts where the title ends.
        y += placeVertical(titleView, y, outerLeft, outerRight, Gravity.CENTER);
        y += placeVertical(messageView, y, outerLeft, outerRight, Gravity.CENTER);
        // The button takes its own outer width at the right edge, and buttonRight becomes the
        // field's right bound, so the two never overlap. Example: outerRight 700 and a button
        // outer width of 200 give the button 500..700 and the field outerLeft..500.
        int buttonRight = outerRight - getOuterWidth(confirmButton);
        placeFixed(confirmButton, contentHeight, buttonRight, outerRight, Gravity.CENTER);
        placeFixed(emailField, contentHeight, outerLeft, buttonRight, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int inputFieldOffset = getOuterWidth(confirmButton);
        // Passing the button's outer width as widthUsed leaves the field only the width beside the
        // button, matching the split in onLayout.
        measureChildWithMargins(emailField, widthMeasureSpec, inputFieldOffset, heightMeasureSpec, 0);
        // The field and button share a row, so the row counts once, at the height of the taller of
        // the two. Example: title 40, message 60, field 48 and button 56 give 40 + 60 + 56 = 156,
        // which resolveSize then fits to the height spec.
        int maxChildHeight = Math.max(getOuterHeight(emailField), getOuterHeight(confirmButton));
        height += getOuterHeight(titleView);
        height += getOuterHeight(messageView);
        height += maxChildHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Replaces the activity picked in onFinishInflate; call this when the view's context is not a
     * FlipboardActivity, or no dialog will ever show.
     */
    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    /**
     * Validates the entered email and asks the Flap service to confirm it.
     */
    public void submitEmail() {
        // Trimmed so surrounding spaces never reach the service and an all-space entry counts as
        // blank.
        final String email = emailField.getText().toString().trim();

        // Check if fields are valid first
        if (StringUtils.isBlank(email)) {
            // A blank entry never reaches the network; it only shows the invalid email error.
            showErrorDialog(getResources().getString(R.string.fl_account_reason_invalid_email));
            return;
        }


        // The call is subscribed on the IO scheduler and observed on the main thread, so the
        // callbacks below may touch views and show dialogs.
        FlipboardManager.getInstance().getFlapService().getUserService().confirmEmail(email)
                .observeOn(MainThread.scheduler())
                .subscribeOn(IoThread.scheduler())
                .subscribe(new FlapObserver<FlapObjectResult<String>>() {
                    @Override
                    public void onNext(FlapObjectResult<String> result) {
                        // Without an activity there is no host for any dialog, so the whole result
                        // is skipped, including the email clearing below.
                        if (activity != null) {
                            if (result.success) {
                                AlertDialogBuilder builder = new AlertDialogBuilder();
                                builder.setTitle(R.string.confirm_email_follow_up_prompt_alert_title);
                                // The format string receives the submitted email as its only
                                // argument.
                                String message = String.format(getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message), email);
                                builder.setMessage(message);
                                builder.setNegativeButton(R.string.not_now_button);
                                builder.setPositiveButton(R.string.open_mail_button);
                                builder.setListener(new DialogCallback() {
                                    @Override
                                    public void onPositive(DialogFragment dialog) {
                                        // Send analytics
                                        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                        eventLog.set("type", "confirm_email_prompt");
                                        eventLog.set("method", "open_mail");
                                        eventLog.submit();

                                        // Builds a launcher intent for the app that handles the
                                        // email category. FLAG_ACTIVITY_NEW_TASK is added because
                                        // the intent is started from the view's context, which
                                        // need not be an activity.
                                        Intent mailVerifyIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                                        if (getContext() != null && mailVerifyIntent != null) {
                                            mailVerifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getContext().startActivity(mailVerifyIntent);
                                        }
                                    }

                                    @Override
                                    public void onNegative(DialogFragment dialog) {
                                        // Send analytics
                                        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                        eventLog.set("type", "confirm_email_prompt");
                                        eventLog.set("method", "not_now");
                                        eventLog.submit();
                                    }
                                });
                                builder.show(activity, "confirm_success_dialog");

                                // Send analytics
                                UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                                eventLog.set("type", "confirm_email_prompt");
                                eventLog.submit();

                                // If the new email differs from the current email, clear the stored email
                                String currentEmail = FlipboardManager.getInstance().getAccountManager().getAccount("flipboard").getEmail();
                                // Compares the email captured when the button was pressed with the
                                // account's email at the time the response arrives.
                                if (!email.equals(currentEmail)) {
                                    FlipboardManager.getInstance().getAccountManager().setEmail(null);
                                }
                            } else {
                                // On a failed result, the server's display message is shown as it
                                // is.
                                showErrorDialog(result.displaymessage);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activity != null) {
                            // Every error from the call shows the same generic retry message, not
                            // the exception's text.
                            String errorMessage = activity.getString(R.string.please_try_again_later);
                            showErrorDialog(errorMessage);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Package-visible. Shows one dialog with only an OK button, tagged error_dialog, and does
     * nothing when no activity is set.
     */
    void showErrorDialog(String errorMessage) {
        if (activity != null) {
            AlertDialogBuilder builder = new AlertDialogBuilder();
            builder.setTitle(R.string.compose_upload_failed_title);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.ok_button);
            builder.show(activity, "error_dialog");
        }
    }
}
