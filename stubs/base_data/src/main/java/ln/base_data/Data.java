package ln.base_data;

/**
 * Stand-in for Data of the maker's base library ln.base_data: a value handed on as data.
 */
public final class Data {
    private final Object value;

    public Data(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
