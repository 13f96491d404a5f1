package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class l
  extends a_2
{
  /**
   * Shared fallback returned by d() for classes with no entries in c, so d() never returns null.
   */
  private static final c.a.b.h.a_2<Set<Object>> e = k.a();
  private final Map<d_2<?>, s<?>> a = new HashMap();
  private final Map<Class<?>, s<?>> b = new HashMap();
  private final Map<Class<?>, s<Set<?>>> c = new HashMap();
  private final r d;
  
  public l(Executor paramExecutor, Iterable<h> paramIterable, d_2<?>... paramVarArgs)
  {
    this.d = new r(paramExecutor);
    List localList = new ArrayList();
    localList.add(d_2.a(this.d, r.class, new Class[] { c.a.b.f.d_2.class, c.a.b.f.c_2.class }));
    for (h localRegistrar : paramIterable) {
      localList.addAll(localRegistrar.getComponents());
    }
    // Null varargs entries are dropped. Registrar lists are added as given.
    for (d_2 localComponent : paramVarArgs) {
      if (localComponent != null) {
        localList.add(localComponent);
      }
    }
    m.a(localList);
    for (d_2 localComponent : (List<d_2>)localList) {
      this.a.put(localComponent, new s(i.a(this, localComponent)));
    }
    // a() fills b and throws t on a required dependency missing from b, so construction fails
    // before c is built.
    a();
    b();
  }
  
  private void b()
  {
    Map localMap = new HashMap();
    for (Map.Entry localEntry : this.a.entrySet())
    {
      d_2 localComponent = (d_2)localEntry.getKey();
      // Only entries whose g() is false go into c, grouped by class, and one class can collect
      // several providers.
      if (!localComponent.g())
      {
        s localProvider = (s)localEntry.getValue();
        for (Class localClass : (Set<Class>)localComponent.c())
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
      this.c.put((Class)localEntry.getKey(), new s(j.a(localSet)));
    }
  }
  
  @Override
  public <T> c.a.b.h.a_2<Set<T>> d(Class<T> paramClass)
  {
    s localProvider = this.c.get(paramClass);
    if (localProvider != null) {
      return localProvider;
    }
    return (c.a.b.h.a_2)e;
  }
  
  // creates the instance of a component through a restricted container
  static Object access$000(l paramRuntime, d_2 paramComponent)
  {
    return paramComponent.b().a(new v(paramComponent, paramRuntime));
  }
  
  private void c()
  {
    // Only dependencies with c() true are checked, and only against b. A class present only in c
    // does not satisfy them.
    for (d_2<?> localComponent : this.a.keySet()) {
      for (n localDependency : localComponent.a()) {
        if ((localDependency.c()) && (!this.b.containsKey(localDependency.a()))) {
          throw new t(String.format("Unsatisfied dependency for component %s: %s", new Object[] { localComponent, localDependency.a() }));
        }
      }
    }
  }
  
  private void a()
  {
    for (Map.Entry localEntry : this.a.entrySet())
    {
      d_2 localComponent = (d_2)localEntry.getKey();
      if (localComponent.g())
      {
        s localProvider = (s)localEntry.getValue();
        for (Class localClass : (Set<Class>)localComponent.c()) {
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
    for (s localProvider : (Set<s>)paramSet) {
      localHashSet.add(localProvider.get());
    }
    return Collections.unmodifiableSet(localHashSet);
  }
  
  public void a(boolean paramBoolean)
  {
    for (Map.Entry localEntry : this.a.entrySet())
    {
      d_2 localComponent = (d_2)localEntry.getKey();
      s localProvider = (s)localEntry.getValue();
      // Entries with e() true always resolve here. Entries with f() true resolve only when the
      // flag is set.
      if ((localComponent.e()) || ((localComponent.f()) && (paramBoolean))) {
        localProvider.get();
      }
    }
    this.d.a();
  }
  
  @Override
  public <T> c.a.b.h.a_2<T> b(Class<T> paramClass)
  {
    u.a(paramClass, "Null interface requested.");
    // Returns null for a class absent from b, unlike d().
    return (c.a.b.h.a_2<T>)this.b.get(paramClass);
  }
}
