package net.calvolor.draconicnext.api;

import java.util.ServiceLoader;

/** Finds the engine implementation through {@link ServiceLoader}. */
public final class CoreFactories {
    private CoreFactories() {}

    /**
     * @return the first {@link CoreFactory} named in {@code META-INF/services}
     * @throws IllegalStateException when no implementation is on the class path
     */
    public static CoreFactory load() {
        return ServiceLoader.load(CoreFactory.class, CoreFactories.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + CoreFactory.class.getName()
                        + " implementation found: META-INF/services/" + CoreFactory.class.getName()
                        + " is missing from the class path"));
    }
}
