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
   * Shared fallback returned by setOfProvider() for classes with no entries in c, so setOfProvider() never returns null.
   */
  private static final Provider<Set<Object>> e = () -> Collections.emptySet();
  private final Map<Component<?>, Lazy<?>> a = new HashMap();
  private final Map<Class<?>, Lazy<?>> b = new HashMap();
  private final Map<Class<?>, Lazy<Set<?>>> c = new HashMap();
  private final EventBus d;
  
  public l(Executor paramExecutor, Iterable<ComponentRegistrar> paramIterable, Component<?>... paramVarArgs)
  {
    this.d = new EventBus(paramExecutor);
    List localList = new ArrayList();
    localList.add(Component.of(this.d, EventBus.class, new Class[] { Subscriber.class, Publisher.class }));
    for (ComponentRegistrar localRegistrar : paramIterable) {
      localList.addAll(localRegistrar.getComponents());
    }
    // Null varargs entries are dropped. Registrar lists are added as given.
    for (Component localComponent : paramVarArgs) {
      if (localComponent != null) {
        localList.add(localComponent);
      }
    }
    CycleDetector.detect(localList);
    for (Component localComponent : (List<Component>)localList) {
      this.a.put(localComponent, new Lazy(() -> access$000(this, localComponent)));
    }
    // a() fills b and throws MissingDependencyException on a required dependency missing from b, so construction fails
    // before c is built.
    a();
    b();
  }
  
  private void b()
  {
    Map localMap = new HashMap();
    for (Map.Entry localEntry : this.a.entrySet())
    {
      Component localComponent = (Component)localEntry.getKey();
      // Only entries whose g() is false go into c, grouped by class, and one class can collect
      // several providers.
      if (!localComponent.isValue())
      {
        Lazy localProvider = (Lazy)localEntry.getValue();
        for (Class localClass : (Set<Class>)localComponent.getProvidedInterfaces())
        {
          if (!localMap.containsKey(localClass)) {
            localMap.put(localClass, new HashSet());
          }
          ((Set)localMap.get(localClass)).add(localProvider);
        }
      }
    }
    for (Map.Entry localEntry : (Set<Map.Entry>)localMap.entrySet())
    {
      Set localSet = (Set)localEntry.getValue();
      this.c.put((Class)localEntry.getKey(), new Lazy(() -> access$100(localSet)));
    }
  }
  
  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> paramClass)
  {
    Lazy localProvider = this.c.get(paramClass);
    if (localProvider != null) {
      return localProvider;
    }
    return (Provider)e;
  }
  
  // creates the instance of a component through a restricted container
  static Object access$000(l paramRuntime, Component paramComponent)
  {
    return paramComponent.getFactory().create(new RestrictedComponentContainer(paramComponent, paramRuntime));
  }
  
  private void c()
  {
    // Only dependencies with c() true are checked, and only against b. A class present only in c
    // does not satisfy them.
    for (Component<?> localComponent : this.a.keySet()) {
      for (Dependency localDependency : localComponent.getDependencies()) {
        if ((localDependency.isRequired()) && (!this.b.containsKey(localDependency.getInterface()))) {
          throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s", new Object[] { localComponent, localDependency.getInterface() }));
        }
      }
    }
  }
  
  private void a()
  {
    for (Map.Entry localEntry : this.a.entrySet())
    {
      Component localComponent = (Component)localEntry.getKey();
      if (localComponent.isValue())
      {
        Lazy localProvider = (Lazy)localEntry.getValue();
        for (Class localClass : (Set<Class>)localComponent.getProvidedInterfaces()) {
          // When two entries list the same class, the later one in HashMap order wins, and that
          // order is unspecified.
          this.b.put(localClass, localProvider);
        }
      }
    }
    c();
  }
  
  // resolves every provider of the set into an unmodifiable set of instances
  static Set access$100(Set paramSet)
  {
    // Equal instances from different providers collapse into one element.
    HashSet localHashSet = new HashSet();
    for (Lazy localProvider : (Set<Lazy>)paramSet) {
      localHashSet.add(localProvider.get());
    }
    return Collections.unmodifiableSet(localHashSet);
  }
  
  public void a(boolean paramBoolean)
  {
    for (Map.Entry localEntry : this.a.entrySet())
    {
      Component localComponent = (Component)localEntry.getKey();
      Lazy localProvider = (Lazy)localEntry.getValue();
      // Entries with e() true always resolve here. Entries with f() true resolve only when the
      // flag is set.
      if ((localComponent.isAlwaysEager()) || ((localComponent.isEagerInDefaultApp()) && (paramBoolean))) {
        localProvider.get();
      }
    }
    this.d.enablePublishingAndFlushPending();
  }
  
  @Override
  public <T> Provider<T> getProvider(Class<T> paramClass)
  {
    Preconditions.checkNotNull(paramClass, "Null interface requested.");
    // Returns null for a class absent from b, unlike setOfProvider().
    return (Provider<T>)this.b.get(paramClass);
  }
}
