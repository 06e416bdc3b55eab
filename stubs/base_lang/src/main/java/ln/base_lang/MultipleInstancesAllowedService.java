package ln.base_lang;

/**
 * Stand-in for MultipleInstancesAllowedService of the maker's base library ln.base_lang: marks a
 * service of which several instances may exist.
 */
public interface MultipleInstancesAllowedService {
}
