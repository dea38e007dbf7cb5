/*
 * Marks one throwable as suppressed by another by looking up Throwable.addSuppressed at run time,
 * so callers never reference that method directly.
 */
package com.pelrolio.gatecalc;

public final class ThrowableCompat {
    public static void addSuppressed(Throwable throwable, Throwable suppressed) {
        try {
            // Reflection keeps this working where Throwable lacks addSuppressed; failures are
            // silently dropped.
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(throwable, suppressed);
        } catch (Exception e) {
            // addSuppressed not available; ignore
        }
    }
}
