/*
 * Builds text-input dialogs over an Activity and keeps the last dialog and its EditText in fields,
 * so dismiss, replaceInput and showFullscreen act on whichever dialog was shown most recently.
 * showInputDialog inflates a styled custom layout, binds its OK and Cancel buttons through
 * DialogButtonBinder and opens the keyboard. showPromptDialog uses the stock AlertDialog title,
 * message and buttons with a plain EditText. Both pass the entered text to onOk as a String.
 */
package com.selnevik.chesstactics.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.DialogStyles;
import com.selnevik.chesstactics.R;

public class InputDialogHelper {
    EditText input;
    AlertDialog dialog;
    Activity activity;
    LayoutInflater inflater;
    View dialogView;
    int width = -1;

    public InputDialogHelper(Activity activity, int width) {
        this.width = width;
        setup(activity);
    }

    private void setup(Activity activity) {
        this.activity = activity;
        float d = activity.getResources().getDisplayMetrics().density;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A width of zero or less means the display width: for example, passing 0 on a 1080-pixel
        // display later gives a minimum dialog width of 864.
        if (this.width <= 0) {
            this.width = activity.getWindowManager().getDefaultDisplay().getWidth();
        }
    }

    /**
     * Requires a dialog to have been shown first; before that, dialog is null.
     */
    public void dismiss() {
        this.dialog.dismiss();
    }

    public AlertDialog showInputDialog(String title, String subtitle, final Callback onOk, final Callback onCancel) {
        this.dialogView = inflater.inflate(R.layout.dialog_newsubtask,
                null);
        this.dialogView.setBackgroundResource(DialogStyles.getDialogDrawable());

        this.input = (EditText) dialogView.findViewById(R.id.editextEnterCategory);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView txtSubTitle = (TextView) dialogView.findViewById(R.id.txtSubTitle);
        View llTitleHolder = dialogView.findViewById(R.id.llTitleHolder);
        llTitleHolder.setBackgroundResource(0);

        this.input.setTextColor(DialogStyles.getDialogColor());
        if (DeviceUtils.isNotEmpty(title)) {
            txtTitle.setTextColor(DialogStyles.getTextColor());
        } else {
            txtTitle.setVisibility(View.GONE);
        }
        if (DeviceUtils.isNotEmpty(subtitle)) {
            txtSubTitle.setTextColor(DialogStyles.getTextColor());
            txtSubTitle.setText(subtitle);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }
        // With neither title nor subtitle, the whole title row is hidden, not just its two
        // TextViews.
        if (!DeviceUtils.isNotEmpty(title) && !DeviceUtils.isNotEmpty(subtitle)) {
            llTitleHolder.setVisibility(View.GONE);
        }
        // Requests focus now and shows the soft keyboard 60 ms later through KeyboardUtils.
        KeyboardUtils.showKeyboard(this.activity, this.input);

        AlertDialog.Builder alert2 = new AlertDialog.Builder(this.activity);

        txtTitle.setText(title);
        this.dialog = alert2.create();

        // OK passes the current text to onOk but does not dismiss the dialog; closing is left to
        // the caller, for example through dismiss().
        Callback onPositiveButton = new Callback() {
            @Override
            public void accept(Object args) {
                onOk.accept(InputDialogHelper.this.input.getText().toString());
            }
        };

        // Cancel passes the text to onCancel when one is given, and then always dismisses.
        Callback onNegativeButton = new Callback() {
            @Override
            public void accept(Object args) {
                if (onCancel != null) {
                    onCancel.accept(InputDialogHelper.this.input.getText().toString());
                }
                dismiss();
            }
        };

        new DialogButtonBinder(this.activity, this.dialogView, onPositiveButton, onNegativeButton);
        this.dialog.setView(this.dialogView, 0, 0, 0, 0);
        this.dialog.show();

        // The minimum width divides before multiplying: 1080 gives 216 * 4 = 864. It is applied
        // after show().
        this.dialogView.setMinimumWidth((this.width / 5) * 4);
        // pressing Enter confirms the input
        this.input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter fires, so one press calls onOk once; as with the
                // OK button, the dialog stays open.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    onOk.accept(InputDialogHelper.this.input.getText().toString());
                    return true;
                }
                return false;
            }
        });

        return this.dialog;
    }

    /**
     * Stores its dialog and EditText in the same fields, replacing any left from showInputDialog.
     */
    public AlertDialog showPromptDialog(String title, String message, final Callback onOk, Callback onCancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(title);
        alert.setMessage(message);

        input = new EditText(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);

        // OK hands the typed text to onOk; AlertDialog's stock button closes the dialog itself.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                onOk.accept(value);
            }
        });

        // Cancel passes null rather than the text, unlike the cancel in showInputDialog.
        alert.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (onCancel != null) {
                        onCancel.accept(null);
                    }
                    dialog.cancel();
                }
            }
        );
        dialog = alert.create();
        dialog.show();

        return dialog;
    }

    /**
     * Replaces the text of the most recently shown dialog's input by clearing it and then
     * appending.
     */
    public void replaceInput(String text) {
        this.input.setText("");
        this.input.append(text);
    }

    // shows the dialog in fullscreen mode
    public void showFullscreen() {
        // Requires a dialog created by one of the show methods; the fullscreen flag is set only
        // after show.
        this.dialog.show();
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
