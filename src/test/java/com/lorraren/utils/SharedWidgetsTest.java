package com.lorraren.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lorraren.adapter.CheckableOptionAdapter;
import com.lorraren.pojo.ContactGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the shared widgets that the list, card and sync screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void letterAvatarFillsACircleWithTheColourAndDrawsTheLettersInTheTextColour() {
        Bitmap plain = drawAvatar(LetterAvatarFactory.builder().build("AB", Color.BLUE));
        assertEquals(Color.BLUE, plain.getPixel(8, 50));       // inside the circle, left of the text
        assertEquals(Color.TRANSPARENT, plain.getPixel(1, 1)); // outside the circle
        assertTrue(countPixels(plain, Color.WHITE) > 0);        // the letters, white by default

        Bitmap red = drawAvatar(LetterAvatarFactory.builder().config().textColor(Color.RED).build("C", Color.BLUE));
        assertTrue(countPixels(red, Color.RED) > 0);
        assertEquals(0, countPixels(red, Color.WHITE));
    }

    @Test
    public void fastScrollerMapsTheDragFractionToARowAndItsSection() {
        assertEquals(0, FastScroller.getPositionForFraction(0f, 10));
        assertEquals(5, FastScroller.getPositionForFraction(0.55f, 10));
        assertEquals(9, FastScroller.getPositionForFraction(1f, 10));
        assertEquals(9, FastScroller.getPositionForFraction(1.4f, 10));
        assertEquals(0, FastScroller.getPositionForFraction(-0.2f, 10));
        assertEquals(-1, FastScroller.getPositionForFraction(0.5f, 0));

        assertEquals("C", FastScroller.getSectionTitle(new NamesAdapter("Ann", "Bob", "Cid"), 2));
        assertEquals("", FastScroller.getSectionTitle(new NamesAdapter("Ann"), -1));
    }

    @Test
    public void fileUtilsKeepsFilesInTheAppFilesDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.writeStringToFile(app, "[{\"name\":\"Ann\"}]", "contacts.json");
        FileUtils.writeStringToFile(app, "[]", "contacts.json");

        File file = FileUtils.getFile(app, "contacts.json");
        assertEquals(new File(app.getFilesDir(), "contacts.json"), file);
        try (Scanner scanner = new Scanner(file, "UTF-8")) {
            assertEquals("[]", scanner.useDelimiter("\\A").next()); // replaced, not appended
        }
    }

    @Test
    public void checkableOptionsReportTheTappedLabelsUntilCleared() {
        List<ContactGroup.GroupMember> links = new ArrayList<>();
        for (String label : Arrays.asList("a.example", "b.example", "c.example")) {
            ContactGroup.GroupMember member = new ContactGroup().new GroupMember();
            member.setLabel(label);
            links.add(member);
        }
        Application app = RuntimeEnvironment.getApplication();
        CheckableOptionAdapter adapter = new CheckableOptionAdapter(app, links);
        ListView parent = new ListView(app);
        adapter.getView(2, null, parent).performClick();
        adapter.getView(0, null, parent).performClick();
        assertEquals(Arrays.asList("a.example", "c.example"), adapter.getSelectedItems());

        adapter.getView(0, null, parent).performClick(); // a second tap unselects
        assertEquals(Arrays.asList("c.example"), adapter.getSelectedItems());
        adapter.clearSelection();
        assertTrue(adapter.getSelectedItems().isEmpty());
    }

    private static Bitmap drawAvatar(LetterAvatarFactory avatar) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        avatar.setBounds(0, 0, 100, 100);
        avatar.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A list of names whose sections are their first letters.
     */
    private static class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ContactInfoHelper.SectionTitleProvider {

        private final String[] names;

        NamesAdapter(String... names) {
            this.names = names;
        }

        @Override
        public String getSectionTitle(int position) {
            return names[position].substring(0, 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
