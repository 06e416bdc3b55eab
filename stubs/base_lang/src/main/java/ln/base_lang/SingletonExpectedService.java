package ln.base_lang;

/**
 * Stand-in for SingletonExpectedService of the maker's base library ln.base_lang: marks a service
 * of which one provider is expected.
 */
public interface SingletonExpectedService {
}
