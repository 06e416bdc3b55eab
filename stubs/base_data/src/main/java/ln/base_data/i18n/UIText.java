package ln.base_data.i18n;

import ln.base_data.Data;

/**
 * Stand-in for UIText of the maker's base library ln.base_data: a user interface text in one
 * language.
 */
public final class UIText {
    private final String text;

    private UIText(String text) {
        this.text = text;
    }

    /**
     * A German text.
     */
    public static UIText DE(String text) {
        return new UIText(text);
    }

    public Data toData() {
        return new Data(text);
    }

    /**
     * The text itself, so that it can be formatted with %s.
     */
    @Override
    public String toString() {
        return text;
    }
}
