/*
 * Builds four c.a.f_2 instances lazily, each behind a Callable that is handed to c.a.p.a_2 when
 * the class is first initialized. Two of the results are kept in the fields a and b for the static
 * accessors.
 */
package c.a.q;

import c.a.n.g.l;
import c.a.n.g.m;

import java.util.concurrent.Callable;

public final class b_2 {

    static final c.a.f_2 a;
  
    static final c.a.f_2 b;

static {
    // These calls run once, when the class is first initialized, in the order shown. m.b() runs
    // after both fields are set and before f_2's Callable is handed over.
    c.a.p.a_2.e(new h_2());

    a = c.a.p.a_2.b(new b_3());
    b = c.a.p.a_2.c(new c_2());

    m.b();
    c.a.p.a_2.d(new f_2());
}

    public static c.a.f_2 a () {   
        // Each call passes the stored field through c.a.p.a_2.a and returns that result.
        return c.a.p.a_2.a(a);
    }

    public static c.a.f_2 b () {
        return c.a.p.a_2.b(b);
    }
    
    static final class b_3 implements Callable<c.a.f_2> {

        @Override
        public c.a.f_2 call () {

            return a_2.a;
        }
    }

    static final class h_2 implements Callable<c.a.f_2>   {

        @Override
        public c.a.f_2 call () {

            return g_2.a;
        }
    }

    static final class f_2 implements Callable<c.a.f_2> {

        @Override
        public c.a.f_2 call () {

            return e_2.a;
        }
    }

    static final class c_2 implements Callable<c.a.f_2> {

        @Override
        public c.a.f_2 call () {

            return d_2.a;
        }
    }

    // Initialization on Demand Holder (IoDH) pattern. This is lazy in a thread-safe way.

    static final class a_2 {
        static final c.a.f_2 a = new c.a.n.g.b_2();
    }
    static final class g_2 {
        static final c.a.f_2 a = new l();
    }
    static final class e_2 {
        static final c.a.f_2 a = new c.a.n.g.d_2();
    }
    static final class d_2 {
        static final c.a.f_2 a = new c.a.n.g.c_2();
    }
}
