/*
 * Stand-in for the search widget library com.lapism.searchview, which no registry here serves
 * (see README). A suggestion: the text shown and the value a click hands on.
 */
package com.lapism.searchview;

public class SearchItem {
    private final CharSequence text;
    private final CharSequence value;

    public SearchItem(CharSequence text) {
        this(text, null);
    }

    public SearchItem(CharSequence text, CharSequence value) {
        this.text = text;
        this.value = value;
    }

    public CharSequence getText() {
        return text;
    }

    public CharSequence getValue() {
        return value;
    }
}
