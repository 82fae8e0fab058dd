/*
 * Builds a modal dialog for entering a pilot name or, when replay is true, a replay name, and
 * hands the entered text to the caller through the CompletableFuture. One predicate, chosen by
 * mode, drives both the Save button state and the keyboard Done action. The text watcher is
 * attached only once the dialog is shown, so Save keeps its default enabled state until the first
 * edit. Cancel does not complete the future.
 */
package game.conquest.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class PilotNameDialog {
  /**
   * matches() must cover the whole string, so "ace_1" passes, but "ace 1" fails on the space and a
   * 17-character name fails on length.
   */
  private static final Pattern VALID_PILOT_NAME = Pattern.compile("[A-Za-z0-9_-]{1,16}");

  static AlertDialog create(
      Activity activity, String currentName, CompletableFuture<String> result, boolean replay) {
    String title = replay ? "Replay name" : "Pilot name";
    // In replay mode the text must not be blank after trimming, must have no control characters,
    // and must fit in 64 UTF-8 bytes: 22 three-byte characters make 66 bytes and fail.
    Predicate<String> validName =
        value ->
            replay
                ? !value.trim().isEmpty()
                    && value.getBytes(StandardCharsets.UTF_8).length <= 64
                    && value.chars().noneMatch(Character::isISOControl)
                : VALID_PILOT_NAME.matcher(value).matches();
    EditText name = new EditText(activity);
    name.setId(View.generateViewId());
    name.setSingleLine();
    name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    name.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    name.setText(currentName);
    name.setSelectAllOnFocus(true);
    name.setHint(title);

    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Converts 24 dp to pixels. At density 2.0 this gives 48 px side padding, 24 px top padding
    // and a 24 px gap before the field.
    int margin = Math.round(24f * activity.getResources().getDisplayMetrics().density);
    content.setPadding(margin, margin / 2, margin, 0);
    TextView label = new TextView(activity);
    label.setText(title);
    label.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
    label.setLabelFor(name.getId());
    row.addView(label);
    // Zero width with weight 1 gives the field all the row width the label leaves free.
    LinearLayout.LayoutParams field =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    field.setMarginStart(margin / 2);
    row.addView(name, field);
    content.addView(row);
    TextView help = new TextView(activity);
    help.setText(
        replay
            ? "Enter a shorter replay name."
            : "Use 1–16 letters (A–Z), digits, hyphens or underscores.");
    help.setTextAppearance(android.R.style.TextAppearance_Material_Caption);
    help.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    help.setVisibility(View.GONE);
    content.addView(help);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton("Save", (clicked, id) -> result.complete(name.getText().toString()))
            .create();
    dialog.setOnShowListener(
        shown -> {
          name.requestFocus();
          name.selectAll();
          // The positive button can only be looked up after the dialog is shown, which is why the
          // watcher is added here.
          name.addTextChangedListener(
              new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence value, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable value) {
                  boolean valid = validName.test(value.toString());
                  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
                  // An empty field disables Save but hides the help.
                  help.setVisibility(
                      valid || value.length() == 0 ? View.GONE : View.VISIBLE);
                }
              });
        });
    name.setOnEditorActionListener(
        (view, actionId, event) -> {
          // Soft Done may arrive with a null event, while an Enter key sends both a down and an up
          // event. Both are consumed, but only the down event or a Done action submits, so one
          // press submits only once.
          boolean enter =
              event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
          if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
            if (!enter || event.getAction() == KeyEvent.ACTION_DOWN) {
              if (validName.test(name.getText().toString())) {
                // Clicking the button runs the Save listener, so keyboard submission completes the
                // future the same way as a tap.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
              }
            }
            return true;
          }
          return false;
        });
    // Shows the keyboard as soon as the dialog opens and resizes the window so the dialog stays
    // above it.
    dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    return dialog;
  }
}
