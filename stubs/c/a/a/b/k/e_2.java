package c.a.a.b.k;

/**
 * Stand-in for play-services-tasks' OnSuccessListener (shrunk name c.a.a.b.k.e_2), part of the push
 * stand-in: Firebase's instance-id service can't be had here. a(result) = onSuccess.
 */
public interface e_2<T> {
    void a(T result);
}
