/*
 * Adapts a framework AccessibilityNodeProvider to overridable methods of b_2. The no-argument
 * constructor builds a nested b_3 bound to this instance, and b() returns it. Its node lookups
 * turn a non-null a_2 result into a framework node through v() and pass null through. The base
 * methods answer null or false.
 */
package android.support.v4.view.w;

import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

public class b_2 {
    private final Object a;

    public b_2() {
        int sdkInt = Build.VERSION.SDK_INT;
        // b_3 is chosen at every SDK level, so the provider this builds forwards findFocus too.
        this.a = new b_3(this);
    }

    public Object b() {
        return this.a;
    }

    /**
     * Stores the object unchanged and builds no forwarding provider, so b() returns exactly this
     * argument.
     */
    public b_2(Object object) {
        this.a = object;
    }

    public android.support.v4.view.w.a_2 a(int virtualViewId) {
        return null;
    }

    /**
     * findAccessibilityNodeInfosByText discards this result and returns null either way.
     */
    public List a() {
        return null;
    }

    public boolean a(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public android.support.v4.view.w.a_2 b(int focus) {
        return null;
    }

    /* Framework provider that also forwards focus lookups. */
    static class b_3 extends a_2 {
        b_3(b_2 provider) {
            super(provider);
        }

        @Override // android.view.accessibility.AccessibilityNodeProvider
        public AccessibilityNodeInfo findFocus(int focus) {
            android.support.v4.view.w.a_2 info = this.a.b(focus);
            if (info == null) {
                return null;
            }
            return info.v();
        }
    }

    /* Framework provider that forwards its calls to the owning b_2. */
    static class a_2 extends AccessibilityNodeProvider {
        /**
         * Owner whose a and b methods every override here calls.
         */
        final b_2 a;

        a_2(b_2 provider) {
            this.a = provider;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            android.support.v4.view.w.a_2 info = this.a.a(virtualViewId);
            if (info == null) {
                return null;
            }
            return info.v();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            this.a.a();
            return null;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return this.a.a(virtualViewId, action, arguments);
        }
    }
}
