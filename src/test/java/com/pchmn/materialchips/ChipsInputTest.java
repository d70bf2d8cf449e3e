package com.pchmn.materialchips;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.lorraren.R;
import com.pchmn.materialchips.adapter.ChipsAdapter;
import com.pchmn.materialchips.model.Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The chip rules the tag screens rest on: chips added once (a duplicate is reported, not added),
 * prefixed tags made from typed text, chips removed by the delete key and protected below
 * minDeletableIndex.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChipsInputTest {

    private ChipsInput input;
    private ChipsAdapter adapter;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        input = new ChipsInput(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.hint, "Tags").build());
        adapter = input.getChipsAdapter();
        input.addChipsListener(new ChipsInput.ChipsListener() {
            public void onChipAdded(Chip chip, int newSize) { events.add("added " + chip.getLabel() + " " + newSize); }
            public void onChipRemoved(Chip chip, int newSize) { events.add("removed " + chip.getLabel() + " " + newSize); }
            public void onTextChanged(CharSequence text) { }
            public void onDuplicateChip(CharSequence text) { events.add("duplicate " + text); }
        });
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Chip chip : input.getSelectedChipList()) {
            labels.add(chip.getLabel());
        }
        return labels;
    }

    @Test
    public void aChipIsAddedOnceAndADuplicateIgnoringCaseIsReported() {
        input.addChip("Work");
        input.addChip("work");

        assertEquals(List.of("Work"), labels());
        assertEquals(List.of("added Work 1", "duplicate work"), events);
    }

    @Test
    public void typedTextBecomesAPrefixedTagOnSpaceOrDone() {
        adapter.setPrefix("#");
        adapter.getEditText().setText("run ");
        adapter.setPrefix("");
        adapter.getEditText().setText("best friend");
        adapter.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(List.of("#run", "best friend"), labels());
        assertEquals("", adapter.getEditText().getText().toString());
    }

    @Test
    public void multiWordTextMatchingAPrefixedTagIsReportedOnceAndKept() {
        adapter.setPrefix("#");
        adapter.setMultiWord(true);
        adapter.getEditText().setText("run");
        adapter.getEditText().setText("run");

        assertEquals(List.of("#run"), labels());
        assertEquals(List.of("added #run 1", "duplicate #run"), events);
        assertEquals("run", adapter.getEditText().getText().toString());
    }

    @Test
    public void deleteOnEmptyTextRemovesTheLastChipButNotProtectedOnes() {
        input.addChip("a");
        input.addChip("b");
        adapter.minDeletableIndex = 1;
        KeyEvent delete = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

        adapter.getEditText().dispatchKeyEvent(delete);
        adapter.getEditText().dispatchKeyEvent(delete);
        adapter.removeChip(input.getSelectedChipList().get(0));

        assertEquals(List.of("a"), labels());
        assertEquals("removed b 1", events.get(events.size() - 1));
    }
}
