/*
 * Exercises l, built here with Runnable::run and one registrar, through the firebase-components
 * Component and Dependency builders. One test expects Car's required Engine dependency to be
 * filled with the same object the Engine provider returns. It also expects the two intoSet
 * contributions to arrive as one set. The other test expects construction itself to fail with
 * MissingDependencyException when no Engine component is registered.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The component runtime l, built on the served firebase-components classes. */
public class FirebaseComponentRuntimeTest {

    static class Engine {}

    static class Car {
        final Engine engine;
        Car(Engine engine) { this.engine = engine; }
    }

    private static Component<Car> carComponent() {
        return Component.builder(Car.class)
                .add(Dependency.required(Engine.class))
                .factory(container -> new Car(container.get(Engine.class)))
                .build();
    }

    /**
     * The lambda is the registrar: it returns the same fixed list on every call.
     */
    private static ComponentRegistrar registrar(Component<?>... components) {
        List<Component<?>> list = Arrays.asList(components);
        return () -> list;
    }

    @Test
    public void providesDependencyAndSets() {
        Component<Engine> engine = Component.builder(Engine.class).factory(container -> new Engine()).build();
        l runtime = new l(Runnable::run, Collections.singletonList(
                registrar(carComponent(), engine,
                        Component.intoSet("red", String.class), Component.intoSet("blue", String.class))));

        Car car = runtime.getProvider(Car.class).get();
        // Passes only if the Engine handed to Car's factory and the one from the Engine provider
        // are one object.
        assertSame(runtime.getProvider(Engine.class).get(), car.engine);
        assertEquals(new HashSet<>(Arrays.asList("red", "blue")), runtime.setOfProvider(String.class).get());
    }

    @Test
    public void missingRequiredDependencyIsRefused() {
        try {
            new l(Runnable::run, Collections.singletonList(registrar(carComponent())));
            // Reached only if the constructor returns, so the missing dependency must be reported
            // at construction, before any get.
            fail("a runtime without the Engine component was built");
        } catch (MissingDependencyException expected) {
            assertEquals(true, expected.getMessage().contains(Engine.class.getName()));
        }
    }
}
