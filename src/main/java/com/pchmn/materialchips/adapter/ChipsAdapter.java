package com.pchmn.materialchips.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pchmn.materialchips.ChipResources;
import com.pchmn.materialchips.ChipView;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.ContactChip;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.util.ContextUtils;
import com.pchmn.materialchips.util.DimenUtils;
import com.pchmn.materialchips.view.ChipEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used by ChipsInput to display chips and EditText
 */
public class ChipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ChipsInput chipsInput;
    private RecyclerView recyclerView;
    private List<Chip> chips = new ArrayList<>();
    boolean firstLayoutDone = false;
    public int minDeletableIndex = 0;

    private String hint;
    private ChipEditText editText;
    private PopupWindow popupWindow;

    private String prefix = "";

    private InputFilter forbiddenCharFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole insertion is tested as one string. A single typed '<', '>', '$' or ',' is
            // dropped. A paste is dropped only if it is itself a substring of "<>$,", so "<>" is
            // blocked but "a," passes. Returning null keeps the input as typed.
            if (source != null && "<>$,".contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    private static final InputFilter alphanumericFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty source is a deletion, and returning it unchanged lets it through.
            if (source.equals("")) { // for backspace
                return source;
            }
            // The whole insertion must be letters, digits or spaces, or all of it is discarded.
            // For example, "ab1" is kept and "ab!" is dropped entirely.
            if (source.toString().matches("^[a-zA-Z0-9 ]*$")) {
                return null;
            }
            return "";
        }
    };

    public static final InputFilter extendedCharFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals("")) { // for backspace
                return source;
            }

            String accepted_special_characters = "-',.&()\"/\\\\#^|$%*!@:;?{}=\u00d7\u00f7\u20ac\u00a3\u00a5\u20a9\u00a4\u2661\u2665_\u300a\u300b\u00a1\u00bf\u00b0\u2022\u25cb\u25cf\u25a1\u25a0\u25c7\u25c6\u2667\u2663\u25b2\u25bc\u25b6\u25c0\u2191\u2193\u2190\u2192\u2606\u2605\u25aa\u00ae\u00a9\u00b5\u0152\u2122\u00f8\u00a3\u00df\u2ca0+\u03c0\u20b9`\u2713\u00b6\u00a2\u2206\\[\\] ";
            // The accepted characters are spliced into a regex character class, which is why
            // brackets and backslash are escaped for the regex. Any character added later needs
            // the same escaping.
            if (source.toString().matches("^[a-zA-Z0-9" + accepted_special_characters + "]*$")) {
                return null;
            }
            return "";
        }
    };

    private boolean multiWord = false;
    private boolean deferPopup = false;
    private boolean ignoreTextChange = false;

    public ChipsAdapter(Context context, ChipsInput chipsInput, RecyclerView recyclerView) {
        this.context = context;
        this.chipsInput = chipsInput;
        this.recyclerView = recyclerView;
        this.hint = this.chipsInput.getHint();
        this.editText = this.chipsInput.getEditText();
        setupEditText();
    }

    public void setPrefix(String prefix) {
        // "#" and "$" limit the main field to letters, digits and spaces; any other prefix only
        // blocks "<>$,". Both cap length at 150, and setFilters replaces any filters already
        // installed.
        if (prefix.equalsIgnoreCase("#") || prefix.equalsIgnoreCase("$")) {
            if (this.editText != null) {
                this.editText.setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(150)});
            }
        } else {
            if (this.editText != null)
                this.editText.setFilters(new InputFilter[]{forbiddenCharFilter, new InputFilter.LengthFilter(150)});
        }
        this.prefix = prefix;
    }

    public boolean isMultiWord() {
        return this.multiWord;
    }

    public void setMultiWord(boolean multiWord) {
        this.multiWord = multiWord;
    }

    private String getPrefix() {
        return this.prefix;
    }

    /**
     * Walks the ContextWrapper chain until an Activity is found. Returns null for null, for a
     * context that is not a wrapper, or for a chain with no Activity.
     */
    private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

    /**
     * Accessor for the edit text that must be at the tail of the chips list.
     * @return the edit text used by this adapter.
     */
    public ChipEditText getEditText() {
        return this.editText;
    }

    /**
     * Override so that the EditText can be treated like another view type.
     *
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every EditText holder wraps the single editText owned by this adapter, so only one such
        // item can be in the list.
        if (viewType == 0) return new EditTextHolder(this.editText);
        return new ChipHolder(this.chipsInput.getChipView());
    }

    /**
     * If the position is that of the edittext, adjust its width.
     * Otherwise, ask the ChipView to render and respond appropriately.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The trailing EditText always sits at index chips.size(), one past the last chip; every
        // other position is a chip.
        if (position == this.chips.size()) {
            //if no chips bind the label
            if (this.chips.size() == 0) {
                this.editText.setHint(this.hint);
            }
            adjustEditTextWidth();
        } else if (getItemCount() > 1) {
            //else bind the chip
            ChipHolder chipHolder = (ChipHolder) holder;
            chipHolder.chipView.bindChip(getChip(position));
            bindChipView(chipHolder.chipView, position);
        }
    }

    /**
     * Toss in the EditText as an extra record at the end.
     * @return size of chips list (to include EditText)
     */
    @Override
    public int getItemCount() {
        // One extra item for the EditText, so an empty chip list still has 1 item.
        return this.chips.size() + 1;
    }

    /**
     * Gets chip model at position, if not at trailing EditText.
     * @return Chip at position
     */
    private Chip getChip(int position) {
        return this.chips.get(position);
    }

    /**
     * Gives the trailing EditText its own view type.
     * @param position the index we want to know about
     * @return 0 for the EditText, 1 for a chip
     */
    @Override
    public int getItemViewType(int position) {
        // 0 means the EditText and 1 means a chip; onCreateViewHolder depends on this numbering.
        if (position == this.chips.size()) return 0;
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return this.chips.get(position).hashCode();
    }

    /**
     * Properly configure the internal EditText.
     */
    private void setupEditText() {
        this.editText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        this.editText.setHint(this.hint);
        this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.editText.setPrivateImeOptions("nm");
        this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        this.editText.setFilters(new InputFilter[]{forbiddenCharFilter, new InputFilter.LengthFilter(150)});

        this.editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // Backspace on an empty field removes the last chip, still subject to
                    // minDeletableIndex. Returning false leaves the key to the EditText's normal
                    // handling.
                    if (chips.size() > 0 && editText.getText().toString().length() == 0) {
                        removeChipAt(chips.size() - 1);
                    }
                }
                return false;
            }
        });

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // if last remaining char is empty and nothing else
                    // then close the keyboard
                    if (null != editText && !TextUtils.isEmpty(editText.getText().toString().trim().replaceAll(" ", ""))) {
                        // With "$" the prefix is not added to the label; with any other prefix,
                        // including empty, it is.
                        if (!prefix.equalsIgnoreCase("$")) {
                            if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                                Chip chip = new ContactChip(prefix + v.getText().toString().trim());
                                // Flag 1 makes a duplicate trim the text and move the cursor even
                                // when the prefix is empty.
                                addChip(chip, 1);
                            }
                        }
                        else {
                            if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                                Chip chip = new ContactChip(v.getText().toString().trim());
                                addChip(chip, 1);
                            }
                        }
                    }
                    else {
                        // Hide the keyboard here
                        try {
                            InputMethodManager inputManager = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (getActivity(context) != null)
                                inputManager.hideSoftInputFromWindow(
                                        editText.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Consuming DONE stops the default editor action from also running.
                    return true;
                }
                return false;
            }
        });

        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Forwarded on every change, before afterTextChanged can turn the text into a
                // chip.
                chipsInput.onTextChanged(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (ignoreTextChange) {
                    return;
                }
                // In multi-word mode, runs of whitespace collapse to one space. With a non-empty
                // prefix, any trimmed text longer than one character becomes a chip on that
                // keystroke, so typing "ab" adds a chip.
                if (multiWord) {
                    String s = editable.toString().replaceAll("\\s+", " ");
                    if (!TextUtils.isEmpty(getPrefix()) && s.trim().length() > 1) {
                        String tag = s.trim();
                        if (!prefix.equalsIgnoreCase("$")) {
                            Chip chip = new ContactChip(prefix + tag);
                            addChip(chip, 0);
                        }
                        else {
                            Chip chip = new ContactChip(tag);
                            addChip(chip, 0);
                        }
                    }
                }
                else {
                    // In single-word mode, a chip is made only after a space is typed and at least
                    // two other characters are present. All spaces are removed, so "ab " with
                    // prefix "#" gives "#ab".
                    if (!TextUtils.isEmpty(getPrefix()) && editable.toString().contains(" ") && editable.toString().replaceAll(" ", "").length() > 1) {
                        if (!prefix.equalsIgnoreCase("$")) {
                            Chip chip = new ContactChip(prefix + editable.toString().replaceAll(" ", ""));
                            addChip(chip, 0);
                        }
                        else {
                            Chip chip = new ContactChip(editable.toString().replaceAll(" ", ""));
                            addChip(chip, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * The purpose of this method is for the EditText to take up the remaining width in the RecyclerView.
     */
    private void adjustEditTextWidth() {
        ViewGroup.LayoutParams params = this.editText.getLayoutParams();
        // A fixed 100dp width is applied first. The real width is set after the next layout pass,
        // once editText.getLeft() is known.
        params.width = DimenUtils.dpToPx(100);

        this.editText.setLayoutParams(params);
        this.editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int editTextLeft = editText.getLeft();
                int recyclerViewRight = recyclerView.getRight();
                ViewGroup.LayoutParams params = editText.getLayoutParams();
                // Fills from the EditText's left edge to the RecyclerView's right edge, less 8dp.
                // For example, right 1080, left 600 and 8dp = 24px at 3x density give 456px.
                params.width = recyclerViewRight - editTextLeft - DimenUtils.dpToPx(8);
                editText.setLayoutParams(params);
                // Focus is taken on every layout after the first, so the first bind does not grab
                // focus.
                if (firstLayoutDone) {
                    editText.requestFocus();
                }
                firstLayoutDone = true;

                // The listener removes itself, so each bind adds one one-shot listener. Below API
                // 16 only the older removal method exists.
                if (Build.VERSION.SDK_INT < 16) {
                    editText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    editText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Bind a clicklistener to the x button on the ChipView and, if chips are editable,
     * one that opens an edit popup.
     */
    private void bindChipView(final ChipView chipView, final int position) {
        chipView.setOnDeleteClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the chip is bound. It stays correct because every
                // removal or update calls notifyDataSetChanged, which rebinds every chip with its
                // new index.
                removeChipAt(position);
            }
        });

        if (this.chipsInput.isEditable()) {
            chipView.setOnChipClicked(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflate the popup layout
                    final View popupView = inflater.inflate(ChipResources.layout.detailed_chip_view, null);

                    // Toggle the soft keyboard
                    final InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    int width = 800;
                    int height = 300;

                    if (getActivity(context) != null) {
                        getActivity(context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        height = displaymetrics.heightPixels;
                        width = displaymetrics.widthPixels;
                    }

                    // Creating the PopupWindow
                    popupWindow = new PopupWindow(popupView, (int) (width / 1.8), (height / 10));

                    popupWindow.setTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(true);

                    // To make EditText focusable. Otherwise, EditText is inside a popup is not focusable
                    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Any dismissal, including an outside touch, returns focus to the main
                            // EditText.
                            editText.requestFocus();
                        }
                    });

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.setElevation(5.0f);
                    }

                    final EditText text = (EditText) popupView.findViewById(ChipResources.id.edittext_tag);
                    text.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    text.setPrivateImeOptions("nm");
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                    final ImageButton deleteButton = (ImageButton) popupView.findViewById(ChipResources.id.delete_button);

                    text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // if last remaining char is empty and nothing else
                                // then close the popup
                                if (null != text && !TextUtils.isEmpty(text.getText().toString().trim().replaceAll(" ", ""))) {
                                    // deleteButton carries the commit logic set below, so clicking
                                    // it saves the edit.
                                    deleteButton.performClick();
                                }
                                else {
                                    popupWindow.dismiss();
                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    // The popup's filter depends on "#" alone. A "$" prefix falls through to the
                    // else branch, unlike the main field. Multi-word editing caps at 50
                    // characters.
                    if (getPrefix().equalsIgnoreCase("#")) {
                        if (text != null)
                            text.setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(150)});
                    }
                    else {
                        if (text != null) {
                            if (isMultiWord()) {
                                text.setFilters(new InputFilter[]{extendedCharFilter, new InputFilter.LengthFilter(50)});
                            }
                            else {
                                text.setFilters(new InputFilter[]{forbiddenCharFilter, new InputFilter.LengthFilter(150)});
                            }
                        }
                    }

                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // A space with at least two other characters commits the edit, in
                            // multi-word mode as well.
                            if (!TextUtils.isEmpty(getPrefix()) && s.toString().contains(" ") && s.toString().replaceAll(" ", "").length() > 1) {
                                deleteButton.performClick();
                            }
                        }
                    });

                    // Every '#' is removed for editing, and the commit prepends the prefix again:
                    // "#tag" becomes "tag" and then "#tag" again.
                    text.setText(getChip(position).getLabel().replaceAll("#",""));

                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(text.getText().toString().trim().replaceAll(" ", ""))) {
                                Chip newChip = null;
                                if (multiWord) {
                                    String s = text.getText().toString().replaceAll("\\s+", " ");
                                    // Multi-word mode keeps single inner spaces; otherwise all
                                    // spaces are removed.
                                    newChip = new ContactChip((prefix.equalsIgnoreCase("$") ? "" : prefix) + s.trim());
                                }
                                else {
                                    newChip = new ContactChip((prefix.equalsIgnoreCase("$") ? "" : prefix) + text.getText().toString().trim().replaceAll(" ", ""));
                                }

                                // hide the keyboard when the popup is deferred
                                if (isDeferPopup()) {
                                    try {
                                        inputManager.hideSoftInputFromWindow(
                                                text.getWindowToken(), 0);
                                    } catch (Exception e) {
                                    }
                                }

                                // There are four outcomes. An identical label just closes the
                                // popup. A case-only change is saved in place, because
                                // containsChip compares case-insensitively and would otherwise
                                // flag the chip as a duplicate of itself. A label matching no chip
                                // is saved. A match with another chip keeps the popup open and
                                // reports the duplicate.
                                if (newChip.getLabel().equals(chips.get(position).getLabel())) {
                                    popupWindow.dismiss();
                                    editText.requestFocus();
                                }
                                else if (newChip.getLabel().toLowerCase().equals(chips.get(position).getLabel().toLowerCase())) {
                                    updateChip(position, newChip.getLabel(), 1);
                                    popupWindow.dismiss();
                                    editText.requestFocus();
                                }
                                else if (!containsChip(chips, newChip)) {
                                    updateChip(position, newChip.getLabel(), 1);
                                    popupWindow.dismiss();
                                    editText.requestFocus();
                                }
                                else {
                                    chipsInput.onDuplicateChip(newChip.getLabel());
                                    if (!TextUtils.isEmpty(getPrefix())) {
                                        editText.setText(editText.getText().toString().trim());
                                        editText.setSelection(editText.getText().toString().length());
                                    }
                                }
                            }
                        }
                    });

                    String text1 = getChip(position).getLabel().replaceAll("#","");
                    text.setText(text1);
                    try {
                        // The filters can shorten the text set above, for example a 60-character
                        // label under the 50-character multi-word cap. text1.length() can then
                        // exceed the field's length, and setSelection throws; the popup is still
                        // shown.
                        text.setSelection(text1.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    text.requestFocus();
                    // In deferred mode the popup appears 300ms later, and the keyboard is hidden
                    // on commit.
                    if (isDeferPopup()) {
                        final Activity activity = ContextUtils.getActivity(context);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != null)
                                            popupWindow.showAsDropDown(view);
                                    }
                                });
                            }
                        }, 300);
                    }
                    else {
                        popupWindow.showAsDropDown(view);
                    }

                }
            });
        }
    }

    /**
     * Inserts chip and makes room for it.
     * @param chip new chip to be inserted
     * @param flag flag to check if entry was made in text popup window
     */
    public void addChip(Chip chip, int flag) {
        // Duplicates are decided by containsChip, so a duplicate is reported and never added.
        if (!containsChip(this.chips, chip)) {
            this.chips.add(chip);
            notifyItemInserted(this.chips.size());
            this.chipsInput.onChipAdded(chip, this.chips.size());
            // Clearing the text fires the watchers with empty text, which adds nothing.
            this.editText.setHint(null);
            this.editText.setText(null);
        } else {
            this.chipsInput.onDuplicateChip(chip.getLabel());
            // The duplicate text is kept, trimmed, with the cursor at the end, when a prefix is
            // set or the DONE key was used.
            if (!TextUtils.isEmpty(getPrefix()) ||flag == 1) {
                ignoreTextChange = true;
                this.editText.setText(this.editText.getText().toString().trim());
                ignoreTextChange = false;
                this.editText.setSelection(this.editText.getText().toString().length());
            }
        }

    }

    /**
     * Public function to remove a chip. Chips whose index is less than minDeletableIndex
     * are not removed.
     * @param chip Chip to be removed.
     */
    public void removeChip(Chip chip) {
        int index = this.chips.indexOf(chip);
        // indexOf returns -1 for a chip not in the list, so that chip is not removed whenever
        // minDeletableIndex is 0 or more. Chips below minDeletableIndex are never removed here.
        if (index >= minDeletableIndex) {
            this.chips.remove(index);
            notifyItemRangeChanged(index, getItemCount());
            //if no chips set hints
            if (this.chips.size() == 0) {
                this.editText.setHint(this.hint);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removes chip and notifies the layout that it should update.
     * @param index the index of the chip to be removed.
     */
    private void removeChipAt(int index) {
        // The chip is read before the index check, so index must be within the list even when it
        // is protected.
        Chip chipToDelete = this.chips.get(index);
        if (index >= minDeletableIndex) {
            this.chips.remove(index);
            // Unlike removeChip, this notifies chipsInput of the removal.
            this.chipsInput.onChipRemoved(chipToDelete, this.chips.size());
            if(this.chips.size() == 0) {
                this.editText.setHint(this.hint);
                // Focus is requested 10ms later, after this method and its notifyDataSetChanged
                // have returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();
                    }
                }, 10);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the label of a chip and notifies the layout that it should update.
     *
     * @param index the index of the chip to be updated.
     * @param tag value of the replacement
     */
    private void updateChip(int index, String tag, int flag) {
        try {
            if (this.chips.size() > 0) {
                Chip chipToBeUpdated = this.chips.get(index);
                chipToBeUpdated.setLabel(tag);
                if (this.chips.size() == 0) {
                    this.editText.setHint(this.hint);
                }

                // An edit is reported through onChipAdded, passing the same chip object whose
                // label was changed in place.
                this.chipsInput.onChipAdded(chipToBeUpdated, this.chips.size());
                notifyDataSetChanged();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expose the list of chips.
     * @return list of current chips
     */
    public List<Chip> getChips() {
        // This is the live list, so changes made through it skip the duplicate check and all
        // notifications.
        return this.chips;
    }

    /**
     * Checks whether the list already holds a chip equal to the new one, using the
     * chip validator if set, otherwise a case-insensitive label comparison.
     */
    private boolean containsChip(List<Chip> chips, Chip newChip) {
        // When a validator is set, it fully replaces the label comparison.
        if (this.chipsInput.getChipValidator() != null) {
            for (Chip chip : chips) {
                if (this.chipsInput.getChipValidator().areEqual(chip, newChip)) {
                    return true;
                }
            }
        } else {
            for (Chip chip : chips) {
                // The comparison ignores case, so "Tag" counts as a duplicate of "tag".
                if (newChip.getLabel().equalsIgnoreCase(chip.getLabel())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDeferPopup() {
        return this.deferPopup;
    }

    public void setDeferPopup(boolean deferPopup) {
        this.deferPopup = deferPopup;
    }

    /**
     * View holder that contains just an EditText.
     */
    private class EditTextHolder extends RecyclerView.ViewHolder {

        private final EditText editText;

        EditTextHolder(View itemView) {
            super(itemView);
            editText = (EditText) itemView;
        }
    }

    /**
     * View holder that contains just a ChipView.
     */
    private class ChipHolder extends RecyclerView.ViewHolder {

        private final ChipView chipView;

        ChipHolder(View itemView) {
            super(itemView);
            chipView = (ChipView) itemView;
            // Every chip shown by this adapter gets a delete control.
            chipView.setDeletable(true);
        }
    }

}
