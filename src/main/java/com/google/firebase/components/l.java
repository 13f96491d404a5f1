package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

public class l
  extends AbstractComponentContainer
{
  /**
   * Shared fallback returned by setOfProvider() for classes with no entries in lazySetMap, so setOfProvider() never returns null.
   */
  private static final Provider<Set<Object>> EMPTY_PROVIDER = () -> Collections.emptySet();
  private final Map<Component<?>, Lazy<?>> components = new HashMap();
  private final Map<Class<?>, Lazy<?>> lazyInstanceMap = new HashMap();
  private final Map<Class<?>, Lazy<Set<?>>> lazySetMap = new HashMap();
  private final EventBus eventBus;
  
  public l(Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... additionalComponents)
  {
    this.eventBus = new EventBus(executor);
    List allComponents = new ArrayList();
    allComponents.add(Component.of(this.eventBus, EventBus.class, new Class[] { Subscriber.class, Publisher.class }));
    for (ComponentRegistrar registrar : registrars) {
      allComponents.addAll(registrar.getComponents());
    }
    // Null varargs entries are dropped. Registrar lists are added as given.
    for (Component component : additionalComponents) {
      if (component != null) {
        allComponents.add(component);
      }
    }
    CycleDetector.detect(allComponents);
    for (Component component : (List<Component>)allComponents) {
      this.components.put(component, new Lazy(() -> createInstance(this, component)));
    }
    // processInstanceComponents() fills lazyInstanceMap and throws MissingDependencyException on a required
    // dependency missing from it, so construction fails before lazySetMap is built.
    processInstanceComponents();
    processSetComponents();
  }
  
  private void processSetComponents()
  {
    Map providersByClass = new HashMap();
    for (Map.Entry entry : this.components.entrySet())
    {
      Component component = (Component)entry.getKey();
      // Only entries whose isValue() is false go into lazySetMap, grouped by class, and one class can
      // collect several providers.
      if (!component.isValue())
      {
        Lazy provider = (Lazy)entry.getValue();
        for (Class providedClass : (Set<Class>)component.getProvidedInterfaces())
        {
          if (!providersByClass.containsKey(providedClass)) {
            providersByClass.put(providedClass, new HashSet());
          }
          ((Set)providersByClass.get(providedClass)).add(provider);
        }
      }
    }
    for (Map.Entry entry : (Set<Map.Entry>)providersByClass.entrySet())
    {
      Set providers = (Set)entry.getValue();
      this.lazySetMap.put((Class)entry.getKey(), new Lazy(() -> resolveSet(providers)));
    }
  }
  
  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface)
  {
    Lazy provider = this.lazySetMap.get(anInterface);
    if (provider != null) {
      return provider;
    }
    return (Provider)EMPTY_PROVIDER;
  }
  
  // creates the instance of a component through a restricted container
  static Object createInstance(l runtime, Component component)
  {
    return component.getFactory().create(new RestrictedComponentContainer(component, runtime));
  }
  
  private void validateDependencies()
  {
    // Only dependencies with isRequired() true are checked, and only against lazyInstanceMap. A class
    // present only in lazySetMap does not satisfy them.
    for (Component<?> component : this.components.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        if ((dependency.isRequired()) && (!this.lazyInstanceMap.containsKey(dependency.getInterface()))) {
          throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s", new Object[] { component, dependency.getInterface() }));
        }
      }
    }
  }
  
  private void processInstanceComponents()
  {
    for (Map.Entry entry : this.components.entrySet())
    {
      Component component = (Component)entry.getKey();
      if (component.isValue())
      {
        Lazy provider = (Lazy)entry.getValue();
        for (Class providedClass : (Set<Class>)component.getProvidedInterfaces()) {
          // When two entries list the same class, the later one in HashMap order wins, and that
          // order is unspecified.
          this.lazyInstanceMap.put(providedClass, provider);
        }
      }
    }
    validateDependencies();
  }
  
  // resolves every provider of the set into an unmodifiable set of instances
  static Set resolveSet(Set providers)
  {
    // Equal instances from different providers collapse into one element.
    HashSet instances = new HashSet();
    for (Lazy provider : (Set<Lazy>)providers) {
      instances.add(provider.get());
    }
    return Collections.unmodifiableSet(instances);
  }
  
  public void initializeEagerComponents(boolean isDefaultApp)
  {
    for (Map.Entry entry : this.components.entrySet())
    {
      Component component = (Component)entry.getKey();
      Lazy provider = (Lazy)entry.getValue();
      // Entries with isAlwaysEager() true always resolve here. Entries with isEagerInDefaultApp() true
      // resolve only when the flag is set.
      if ((component.isAlwaysEager()) || ((component.isEagerInDefaultApp()) && (isDefaultApp))) {
        provider.get();
      }
    }
    this.eventBus.enablePublishingAndFlushPending();
  }
  
  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface)
  {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Returns null for a class absent from lazyInstanceMap, unlike setOfProvider().
    return (Provider<T>)this.lazyInstanceMap.get(anInterface);
  }
}
