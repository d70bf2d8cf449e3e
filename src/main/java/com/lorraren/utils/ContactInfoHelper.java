package com.lorraren.utils;

/**
 * Holds the contract between the contact list adapters and the fast scroller of
 * {@link SwipeFastScrollRecyclerview}.
 */
public class ContactInfoHelper {

    /**
     * Implemented by adapters whose rows are grouped by a title (usually the first letter of the
     * name); the fast scroller shows the title of the row it scrolls to in its bubble.
     */
    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }
}
