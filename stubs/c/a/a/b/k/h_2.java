package c.a.a.b.k;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for play-services-tasks' Task, part of the push stand-in (the code never names this type; the
 * name is the stand-in's own). It holds a result that is already there; a(listener) = addOnSuccessListener
 * hands it to the listener on the main thread, after the caller's current message, as the real Task does.
 */
public class h_2<T> {
    private final T result;

    public h_2(T result) {
        this.result = result;
    }

    /** addOnSuccessListener */
    public h_2<T> a(final e_2<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(result);
            }
        });
        return this;
    }
}
