package app.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.DataContentProvider.BasicThumbnailProperties;
import com.dalnonia.dalnonia.R;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that build and drive the dialog for adding labels to one or more thumbnails;
 * every handler gets its state passed in, so no instance is ever created.
 */
public class LabelDialogs {

  /**
   * Marker type only; the confirm and cancel handlers cast it to ViewHolderRef, so any callback
   * passed in must be one.
   */
  public interface LabelDialogCallback {
  }

  public static void showLabelDialogForOne(Context context,
                                           BasicThumbnailProperties forOneThumbnail,
                                           LabelDialogCallback callback) {
    ArrayList<BasicThumbnailProperties> singleItem = new ArrayList<>();
    singleItem.add(forOneThumbnail);
    // The callback is forwarded, so a single-item dialog notifies the caller when it
    // closes.
    showLabelDialog(context, singleItem, callback);
  }

  public static void showLabelDialog(Context context, List<BasicThumbnailProperties> forThumbnails,
                                     LabelDialogCallback callback) {
    // A destroyed activity cannot host a dialog, so the call returns quietly and nothing is shown.
    if ((context instanceof Activity) && ((Activity) context).isDestroyed()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.manage_or_select_labels, null);
    ListView listView = view.findViewById(R.id.list_of_labels_to_add);
    Map effectiveLabels = new ArrayMap<>();
    Map labelsToRemove = new ArrayMap<>();
    ArrayMap selectivityMap = new ArrayMap<>();
    // Collects the row selection ids of every thumbnail so the selectivity map can be filled in a
    // single provider call.
    ArraySet<Long> ids = new ArraySet<>(0);
    for (BasicThumbnailProperties props : forThumbnails) {
      ids.add(props.rowSelId);
    }
    DataContentProvider.fillSelectionIdsMap(context, selectivityMap, ids);
    LabelListAdapter adapter = new LabelListAdapter(
      context, true, true, forThumbnails.size(), effectiveLabels, labelsToRemove, selectivityMap, null);
    listView.setAdapter(adapter);

    // Holds the trimmed field text, kept current by the watcher, so the confirm button can act on
    // a label that was typed but never added.
    StringBuilder typedLabel = new StringBuilder();
    AppCompatEditText editText = view.findViewById(R.id.label_edit_text);
    editText.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable editable) {
        typedLabel.setLength(0);
        typedLabel.append(editable.toString().trim());
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });

    View confirmButton = view.findViewById(R.id.confirm_new_label);
    // The keyboard Done action routes through the add-label button so both paths share one
    // handler.
    editText.setOnEditorActionListener((v, actionId, event)
        -> onEditorAction(context, confirmButton, v, actionId, event)
    );
    confirmButton.setOnClickListener(onNewLabel
        -> onConfirmNewLabel(editText, context, effectiveLabels, adapter,
                             typedLabel, onNewLabel));
    ((TextView)view.findViewById(R.id.title_text_view)).setText(R.string.dialog_title_add_a_label);
    view.findViewById(R.id.editable_item_wrapper).setVisibility(View.VISIBLE);

    builder.setView(view);
    final AlertDialog dialog = builder.create();
    AppUtils.showDialogSafe(dialog, null);

    // The window exists only after the dialog has been shown, so the flags are changed after
    // showDialogSafe; the null check covers a show that did not happen.
    Window window = dialog.getWindow();
    if (window != null) {
      // Clearing these flags lets the text field take focus and raise the soft keyboard inside the
      // dialog.
      window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    ((Button)view.findViewById(R.id.button_1)).setText(R.string.cancel_button);
    view.findViewById(R.id.button_1).setOnClickListener(onCancel
        -> onCancelLabel(dialog, context, editText, callback, onCancel));

    ((Button)view.findViewById(R.id.button_2)).setText(R.string.dialog_button_confirm);
    view.findViewById(R.id.button_2).setOnClickListener(onConfirm
        -> onConfirmLabels(effectiveLabels, labelsToRemove, typedLabel,
                           context, adapter, forThumbnails, callback,
                           editText, dialog, onConfirm));
  }

  /**
   * Applies the picked labels to every given thumbnail in one provider update, then notifies the
   * owner and closes the dialog.
   */
  public static void onConfirmLabels(@SuppressLint("UseSparseArrays") Map effectiveLabels,
                                     @SuppressLint("UseSparseArrays") Map labelsToRemove,
                                     StringBuilder typedLabel, Context context, LabelListAdapter adapter,
                                     List<BasicThumbnailProperties> forThumbnails, LabelDialogCallback callback,
                                     AppCompatEditText editText, AlertDialog dialog, View onConfirm) {

    // Typed text that was never confirmed is still applied, so pressing Confirm with text in the
    // field adds that label too.
    if (typedLabel.length() > 0) {
      adapter.deleteLabel(AppUtils.getOrCreateLabelId(context, typedLabel.toString(), effectiveLabels));
    }

    String[] selectedRowIds = new String[forThumbnails.size()];
    int i = 0;
    for (BasicThumbnailProperties props : forThumbnails) {
      selectedRowIds[i++] = String.valueOf(props.rowSelId);
    }

    // labels to add are prefixed with '+', labels to remove with '-'
    StringBuilder combinedLabels2 = new StringBuilder();
    // Builds a list such as "+3,+7,-2": ids to add first, then ids to remove, comma-separated with
    // no trailing comma; with both maps empty the string is empty.
    for (Long labelId : (Set<Long>) effectiveLabels.keySet()) {
      if (combinedLabels2.length() > 0) {
        combinedLabels2.append(",");
      }
      combinedLabels2.append("+");
      combinedLabels2.append(labelId);
    }
    for (Long labelId : (Set<Long>) labelsToRemove.keySet()) {
      if (combinedLabels2.length() > 0) {
        combinedLabels2.append(",");
      }
      combinedLabels2.append("-");
      combinedLabels2.append(labelId);
    }

    int result = DataContentProvider.updateMarkDirty(context.getContentResolver(), combinedLabels2.toString(), selectedRowIds, true);

    // A positive row count means at least one row changed; only then is the owner's list
    // refreshed.
    boolean labelUpdateResult = result > 0;

    if (callback != null) {
      ViewHolderRef tvHolder = (ViewHolderRef)callback;
      if (labelUpdateResult) {
        tvHolder.owner.requestThumbnails(
          true, null, false);
      }
      tvHolder.owner.updateSelectionUi(tvHolder.view);
    }

    AppUtils.hideKeyboard(context, editText);
    AppUtils.dismissDialog(dialog);
  }

  /**
   * Closes the dialog without writing anything and tells the owner it was closed.
   */
  public static void onCancelLabel(AlertDialog dialog, Context context, AppCompatEditText editText,
                                   LabelDialogCallback callback, View onCancel) {

    AppUtils.dismissDialog(dialog);
    AppUtils.hideKeyboard(context, editText);
    if (callback != null) {
      ViewHolderRef tvHolder = (ViewHolderRef)callback;
      tvHolder.owner.updateSelectionUi(tvHolder.view);
    }
  }

  public static void onConfirmNewLabel(AppCompatEditText editText, Context context,
                                       @SuppressLint("UseSparseArrays") Map effectiveLabels,
                                       LabelListAdapter adapter, StringBuilder typedLabel, View onNewLabel) {

    // If the field has no text the fallback name is used as the label name.
    String target = "none";
    if (editText.getText() != null) {
      target = editText.getText().toString().trim();
    }

    adapter.deleteLabel(AppUtils.getOrCreateLabelId(context, target, effectiveLabels));

    AppUtils.hideKeyboard(context, editText);

    // Clearing the field also clears the pending label, so Confirm does not add it a second time.
    editText.setText("");
    typedLabel.setLength(0);
    adapter.reload();
  }

  public static boolean onEditorAction(Context context, View confirmButton,
                                       TextView v, int actionId, KeyEvent event) {

    if (actionId == EditorInfo.IME_ACTION_DONE) {
      Analytics.logAnalyticsClick(context, "kbd_done_label_btn");
      confirmButton.performClick();
      return true;
    } else {
      return false;
    }
  }
}
