package com.pchmn.materialchips;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.pchmn.materialchips.adapter.ChipsAdapter;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.view.ChipEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Chip input: the chips laid out in rows, followed by the text field in which new ones are typed.
 * Its hint is the layout's android:hint. Listeners hear chips added (also when one is edited),
 * removed, the text typed and duplicates refused.
 */
public class ChipsInput extends FrameLayout {

    /**
     * Decides whether two chips are the same; without one, labels are compared ignoring case.
     */
    public interface ChipValidator {
        boolean areEqual(Chip chip1, Chip chip2);
    }

    public interface ChipsListener {
        void onChipAdded(Chip chip, int newSize);

        void onChipRemoved(Chip chip, int newSize);

        void onTextChanged(CharSequence text);

        void onDuplicateChip(CharSequence text);
    }

    private final String hint;
    private final ChipEditText editText;
    private final ChipsAdapter chipsAdapter;
    private final List<ChipsListener> listeners = new ArrayList<>();
    private ChipValidator chipValidator;
    private boolean chipDeletable = true;

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        hint = a.getString(0);
        a.recycle();

        editText = new ChipEditText(context);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(ChipsLayoutManager.newBuilder(context)
                .setOrientation(ChipsLayoutManager.HORIZONTAL)
                .build());
        recyclerView.setNestedScrollingEnabled(false);
        chipsAdapter = new ChipsAdapter(context, this, recyclerView);
        recyclerView.setAdapter(chipsAdapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getHint() {
        return hint;
    }

    public ChipEditText getEditText() {
        return editText;
    }

    public ChipsAdapter getChipsAdapter() {
        return chipsAdapter;
    }

    /**
     * A new view for one chip.
     */
    public ChipView getChipView() {
        ChipView chipView = new ChipView(getContext());
        chipView.setDeletable(chipDeletable);
        return chipView;
    }

    public void setChipDeletable(boolean chipDeletable) {
        this.chipDeletable = chipDeletable;
    }

    /**
     * Chips can be edited (tapped to open the edit popup) while the input is enabled.
     */
    public boolean isEditable() {
        return isEnabled();
    }

    public ChipValidator getChipValidator() {
        return chipValidator;
    }

    /**
     * Adds a chip with this label, as typed: duplicates are refused and reported.
     */
    public void addChip(String label) {
        chipsAdapter.addChip(new ContactChip(label), 0);
    }

    public List<Chip> getSelectedChipList() {
        return chipsAdapter.getChips();
    }

    public void addChipsListener(ChipsListener listener) {
        listeners.add(listener);
    }

    public void onChipAdded(Chip chip, int newSize) {
        for (ChipsListener listener : listeners) {
            listener.onChipAdded(chip, newSize);
        }
    }

    public void onChipRemoved(Chip chip, int newSize) {
        for (ChipsListener listener : listeners) {
            listener.onChipRemoved(chip, newSize);
        }
    }

    public void onTextChanged(CharSequence text) {
        for (ChipsListener listener : listeners) {
            listener.onTextChanged(text);
        }
    }

    public void onDuplicateChip(CharSequence text) {
        for (ChipsListener listener : listeners) {
            listener.onDuplicateChip(text);
        }
    }
}
