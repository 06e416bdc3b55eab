package ln.base_lang;

import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Supplier;

/**
 * Stand-in for ServiceProvider of the maker's base library ln.base_lang: looks up a service
 * through the loader that its caller supplies, since only the caller's module may use the service.
 */
public final class ServiceProvider {

    private ServiceProvider() {
    }

    /**
     * The first provider that the supplied loader finds, or null when it finds none.
     */
    @SuppressWarnings("rawtypes")
    public static <T> T getService(Class<T> service, Supplier<ServiceLoader> loaderSupplier) {
        final Optional<?> provider = loaderSupplier.get().findFirst();
        return provider.map(service::cast).orElse(null);
    }
}
