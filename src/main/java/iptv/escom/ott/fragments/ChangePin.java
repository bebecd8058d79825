/*
 * Shows a dialog for changing the stored PIN and removes this fragment when the dialog closes.
 * Each of the three PIN fields gets a key listener that writes digits into its own StringBuilder,
 * shared with the fragment's fields, and moves focus onward once four digits are in, the last
 * field leading to OK. OK checks the current PIN through Util, then that both new entries are
 * complete and equal, before saving. A focus listener highlights the row of the field being
 * edited.
 */
package iptv.escom.ott.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import iptv.escom.ott.R;
import iptv.escom.ott.adapters.LetterSpacingTextView;
import iptv.escom.ott.models.Util;

public class ChangePin extends Fragment implements View.OnClickListener {

    /**
     * Working copies of each field's text; a field's key listener edits the very builder it was
     * given, so replacing a builder here also needs a new listener.
     */
    private StringBuilder currentString;
    private StringBuilder newString;
    private StringBuilder confirmNewString;
    /**
     * Snapshot of the current-pin field's initial text, used as the empty template when the
     * confirm field is reset.
     */
    private StringBuilder DEFAULT_PIN_PATTERN;
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_pin, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog still open from before a pause is kept rather than opened twice.
        if (dialog == null)
            getChangePinDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog goes with the fragment; its dismiss listener, which removes the fragment, is
        // dropped first. The menu adds this same fragment again for the next change.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    private void getChangePinDialog() {
        // The field copy lets onResume and onDestroy see the open dialog.
        final Dialog dialog = this.dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_pin);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dismissal by any route, the Back key or OK after a successful save, removes the
        // fragment, which leads to onDestroy.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ChangePin.this).commit();
            }
        });
        //================================Dialog Buttons==========================================================//
        final Button ok = dialog.findViewById(R.id.ok);
        final LetterSpacingTextView currentPin = dialog.findViewById(R.id.current_pin);
        final LetterSpacingTextView newPin = dialog.findViewById(R.id.new_pin);
        final LetterSpacingTextView confirmNewPin = dialog.findViewById(R.id.confirm_new_pin);
        currentPin.setLetterSpacing(15);
        newPin.setLetterSpacing(15);
        confirmNewPin.setLetterSpacing(15);
        currentPin.requestFocus();
        final LinearLayout firstPin = dialog.findViewById(R.id.current_pin_view);
        final LinearLayout secondPin = dialog.findViewById(R.id.enter_pin1);
        final LinearLayout thirdPin = dialog.findViewById(R.id.enter_pin2);
        firstPin.setBackgroundColor(getResources().getColor(R.color.colorPrimaryActive));
        // All four builders start from the current-pin field's initial text, so every field uses
        // that template; digit slots are indices 0, 2, 4 and 6, and '_' marks an empty slot.
        DEFAULT_PIN_PATTERN = new StringBuilder(currentPin.getText().toString());
        currentString = new StringBuilder(currentPin.getText().toString());
        newString = new StringBuilder(currentPin.getText().toString());
        confirmNewString = new StringBuilder(currentPin.getText().toString());
        // Each listener gets the view to focus after the fourth digit: current leads to new, new
        // to confirm, confirm to OK.
        currentPin.setOnKeyListener(pinKeyListener(dialog, newPin, currentPin, currentString));
        newPin.setOnKeyListener(pinKeyListener(dialog, confirmNewPin, newPin, newString));
        confirmNewPin.setOnKeyListener(pinKeyListener(dialog, ok, confirmNewPin, confirmNewString));

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus lights only the matching row and clears the other two.
                if (hasFocus) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.colorTextPrimary));
                    if (view == currentPin) {
                        firstPin.setBackgroundColor(getResources().getColor(R.color.colorPrimaryActive));
                        secondPin.setBackgroundColor(Color.TRANSPARENT);
                        thirdPin.setBackgroundColor(Color.TRANSPARENT);
                    } else if (view == confirmNewPin) {
                        firstPin.setBackgroundColor(Color.TRANSPARENT);
                        secondPin.setBackgroundColor(Color.TRANSPARENT);
                        thirdPin.setBackgroundColor(getResources().getColor(R.color.colorPrimaryActive));
                    } else if (view == newPin) {
                        firstPin.setBackgroundColor(Color.TRANSPARENT);
                        secondPin.setBackgroundColor(getResources().getColor(R.color.colorPrimaryActive));
                        thirdPin.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        firstPin.setBackgroundColor(Color.TRANSPARENT);
                        secondPin.setBackgroundColor(Color.TRANSPARENT);
                        thirdPin.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.colorTextPrimary));
                }
            }
        };
        currentPin.setOnFocusChangeListener(focusListener);
        newPin.setOnFocusChangeListener(focusListener);
        confirmNewPin.setOnFocusChangeListener(focusListener);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Util.isCorrectPin(getActivity(), currentPin.getText().toString())) {
                    Toast.makeText(getActivity(), "Въведеният текущ пин е грешен!", Toast.LENGTH_LONG).show();
                    currentPin.requestFocus();
                } else if (!isCorrectData(newPin.getText().toString(), confirmNewPin.getText().toString())) {
                    // A '_' left in the new PIN means it is incomplete, so only that field is
                    // refocused; otherwise the confirm entry is incomplete or differs and is
                    // cleared.
                    if (newPin.getText().toString().contains("_")) {
                        Toast.makeText(getActivity(), "Новият пин е грешен, моля попълнете полето \"Въведете новия пин\" отново.", Toast.LENGTH_LONG).show();
                        newPin.requestFocus();
                    } else {
                        Toast.makeText(getActivity(), "Пина не съвпада, моля попълнете полето \"Потвърдете новия пин\" отново.", Toast.LENGTH_LONG).show();
                        // A fresh builder is needed because the old listener still holds the
                        // previous one, so the listener is replaced too and the spacing reapplied
                        // after setText.
                        confirmNewString = new StringBuilder(DEFAULT_PIN_PATTERN.toString());
                        confirmNewPin.setText(DEFAULT_PIN_PATTERN.toString());
                        confirmNewPin.setLetterSpacing(15);
                        confirmNewPin.setOnKeyListener(pinKeyListener(dialog, ok, confirmNewPin, confirmNewString));
                        confirmNewPin.requestFocus();
                    }
                } else {
                    // The saved value is the whole field text, including whatever sits between the
                    // digit slots; only the message drops U+00A0 characters.
                    Util.setPin(getActivity(), confirmNewPin.getText().toString());
                    Toast.makeText(getActivity(), "Успешно променихте пина. Нов пин: " + confirmNewPin.getText().toString().replace("\u00a0",""), Toast.LENGTH_LONG).show();
                    // This fires the dismiss listener, which removes the fragment.
                    dialog.dismiss();
                }
            }
        });
        ok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        // The window stays unfocusable while it is shown so it can first copy the activity's
        // system UI visibility flags; focus is allowed again afterwards.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private View.OnKeyListener pinKeyListener(final Dialog dialog, final View nextView, final TextView pin, final StringBuilder pinString) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down events are acted on; other actions fall through to the final
                // return true, so key-up is consumed as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A key counts as a digit when its display label is one of 0 to 9, whatever
                    // its key code.
                    if (String.valueOf(event.getDisplayLabel()).equals("0") || String.valueOf(event.getDisplayLabel()).equals("1") || String.valueOf(event.getDisplayLabel()).equals("2") || String.valueOf(event.getDisplayLabel()).equals("3")
                            || String.valueOf(event.getDisplayLabel()).equals("4") || String.valueOf(event.getDisplayLabel()).equals("5") || String.valueOf(event.getDisplayLabel()).equals("6") || String.valueOf(event.getDisplayLabel()).equals("7")
                            || String.valueOf(event.getDisplayLabel()).equals("8") || String.valueOf(event.getDisplayLabel()).equals("9")) {
                        // Fills the first empty slot, e.g. with indices 0 and 2 holding 1 and 2,
                        // pressing 7 sets index 4; with all four filled the digit is ignored but
                        // still consumed.
                        if (pinString.charAt(0) == '_') {
                            pinString.setCharAt(0, event.getDisplayLabel());
                        } else if (pinString.charAt(2) == '_') {
                            pinString.setCharAt(2, event.getDisplayLabel());
                        } else if (pinString.charAt(4) == '_') {
                            pinString.setCharAt(4, event.getDisplayLabel());
                        } else if (pinString.charAt(6) == '_') {
                            pinString.setCharAt(6, event.getDisplayLabel());
                            // Focus moves on only when the fourth slot is written.
                            nextView.requestFocus();
                        }
                        pin.setText(pinString.toString());
                        return true;
                    } else {
                        // Delete clears the last filled slot, working back from index 6 to 0; on
                        // an empty field it changes nothing but is still consumed.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                            if (pinString.charAt(6) != '_'){
                                pinString.setCharAt(6, '_');
                            } else if (pinString.charAt(4) != '_'){
                                pinString.setCharAt(4, '_');
                            } else if (pinString.charAt(2) != '_'){
                                pinString.setCharAt(2, '_');
                            } else if (pinString.charAt(0) != '_'){
                                pinString.setCharAt(0, '_');
                            }
                            pin.setText(pinString.toString());
                            return true;
                        } else {
                            // Back closes the whole dialog and with it the fragment; other keys
                            // return false so default handling, such as focus moves, goes ahead.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Both strings must be fully typed, with no '_' placeholder, and then equal character for
     * character, separators included.
     */
    private boolean isCorrectData(String pin1, String pin2) {
        if (pin1.contains("_") || pin2.contains("_")) {
            return false;
        } else {
            return pin1.equals(pin2);
        }
    }

    @Override
    public void onClick(View view) {

    }
}
