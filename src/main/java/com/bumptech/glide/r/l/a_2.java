/*
 * Wraps a pool of type b.h.i.e_2 so that taking an instance falls back to a d_2 factory when the
 * pool yields null, and releasing one runs a g resetter before offering it back to the pool.
 * Instances that implement f_2 get f().b(false) when handed out and f().b(true) when released. d
 * builds such a wrapper with the no-op resetter, while e and f build one whose ArrayLists are
 * cleared on release.
 */
package com.bumptech.glide.r.l;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /**
     * Shared resetter with an empty body; c casts it to any element type, which holds because it
     * never touches its argument.
     */
    private static final g<Object> a = new g<Object>() {
        @Override
        public void a(Object object) {

        }
    };

    private static <T extends f_2> b.h.i.e_2<T> a(b.h.i.e_2<T> pool,
                                                  d_2<T> factory) {
        return b(pool, factory, a_2.<T>c());
    }

    private static <T> b.h.i.e_2<T> b(b.h.i.e_2<T> pool,
                                      d_2<T> factory,
                                      g<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> g<T> c() {
        return (g<T>) a;
    }

    public static <T extends f_2> b.h.i.e_2<T> d(
            int maxSize, d_2<T> factory) {
        return a(new b.h.i.g<T>(maxSize), factory);
    }

    public static <T> b.h.i.e_2<List<T>> e() {
        // Default capacity of 20 lists.
        return f(20);
    }

    public static <T> b.h.i.e_2<List<T>> f(int maxSize) {
        return b(new b.h.i.g<List<T>>(maxSize), new d_2<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList<T>();
            }
        },
        new g<List<T>>() {
            @Override
            public void a(List<T> object) {
                object.clear();
            }
        });
    }

    public interface f_2 {
        c_2 f();
    }

    public interface d_2<T> {
        T a();
    }

    public interface g<T> {
        void a(T object);
    }

    private static final class e_2<T> implements b.h.i.e_2<T> {
        private final b.h.i.e_2<T> c;
        private final d_2<T> a;
        private final g<T> b;

        e_2(b.h.i.e_2<T> pool, d_2<T> factory,
            g<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public boolean a(T instance) {
            if (instance instanceof f_2) {
                ((f_2) instance).f().b(true);
            }
            // The resetter runs before the instance is offered to c, so a released list is cleared
            // whatever c.a returns.
            b.a(instance);
            return c.a(instance);
        }

        @Override
        public T b() {
            T result = c.b();
            // A null from the wrapped pool means it had nothing to give, so a fresh instance is
            // built and, when verbose logging is on for the FactoryPools tag, its class is logged.
            if (result == null) {
                result = a.a();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof f_2) {
                ((f_2) result).f().b(false);
            }
            return result;
        }
    }
}
