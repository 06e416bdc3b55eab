package ln.base_data.text;

import java.util.Objects;

/**
 * Stand-in for Text of the maker's base library ln.base_data: a text handed to the logger.
 */
public final class Text {
    private final String value;

    private Text(String value) {
        this.value = value;
    }

    /**
     * A text of a value that must not be null.
     */
    public static Text valueOf(String value) {
        return new Text(Objects.requireNonNull(value));
    }

    /**
     * A text of any value; null gives the text "null" instead of failing.
     */
    public static Text safeValueOf(String value) {
        return new Text(String.valueOf(value));
    }

    @Override
    public String toString() {
        return value;
    }
}
