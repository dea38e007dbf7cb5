/*
 * Reads the calls file line by line, finds a public bridge method by name and argument count,
 * converts the JSON arguments to its parameter types and invokes it. After each call, show runs
 * the main looper and prints evaluated javascript, new toasts and started activities. It waits for
 * the callback named by the first argument when one is expected, or until the looper is idle
 * otherwise. One AppHost and the last seen toast are shared across all lines, so state from
 * earlier calls carries over.
 */
package com.pelrolio.gatecalc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's console, not a test (surefire's patterns skip it; the README runs it with
 * -Dtest=Console). It starts MainActivity as the app starts and plays the page's part: each line of
 * the file named by -Dcalls is a JSON array [method, arg, …] called on the UsrCloud bridge as the
 * WebView would. It prints the return value, then every javascript handed to the WebView, every toast
 * and every activity started, until the call's callback has come or 30 s have passed. ["back"]
 * presses Back.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    private AppHost app;
    /**
     * Kept across calls and compared by reference, so each toast is printed once even if later
     * toasts repeat its text.
     */
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        app = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONArray call = new JSONArray(line);
            if (call.getString(0).equals("back")) {
                app.activity.onBackPressed();
                System.out.println("finishing: " + app.activity.isFinishing());
                // With nothing awaited, show returns as soon as the looper is idle.
                show(null);
                continue;
            }
            Method method = null;
            for (Method m : MainActivity.UsrCloudBridge.class.getMethods()) {
                // If several overloads share the name and count, the last one getMethods lists
                // wins.
                if (m.getName().equals(call.getString(0)) && m.getParameterCount() == call.length() - 1) method = m;
            }
            if (method == null) {
                System.out.println("no such bridge method");
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // int and long parameters take JSON numbers; every other parameter gets the
                // value's string form, so ["cloudGet","g1",5] passes "5", and JSON null passes
                // Java null.
                if (types[i] == int.class) args[i] = call.getInt(i + 1);
                else if (types[i] == long.class) args[i] = call.getLong(i + 1);
                else args[i] = call.isNull(i + 1) ? null : String.valueOf(call.get(i + 1));
            }
            Object result = method.invoke(app.bridge, args);
            if (method.getReturnType() != void.class) System.out.println("= " + result);
            // Void methods except toast are expected to answer through a callback keyed by their
            // first argument, e.g. ["cloudPut","p1","x"] waits for usrCloudCallbacks['p1'](.
            boolean callsBack = method.getReturnType() == void.class && !method.getName().equals("toast");
            show(callsBack ? "usrCloudCallbacks['" + args[0] + "'](" : null);
        }
    }

    /** Prints what the activity does until a javascript holding awaited has come (not a first answer
     *  that says it is still downloading), or 30 s have passed; without awaited, until it is idle. */
    private void show(String awaited) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String js = app.step();
            if (js != null) System.out.println("js: " + js);
            if (ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Drains every intent started since the last check, so several started activities are
            // all printed.
            for (Intent i; (i = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
                System.out.println("activity: " + i.getAction() + " " + i.getData() + " " + i.getType());
            }
            if (js == null && awaited == null) return;
            // A matching reply that contains downloading:true is only the first of two answers, so
            // waiting continues until the final one.
            if (js != null && awaited != null && js.contains(awaited) && !js.contains("downloading:true")) return;
            if (js == null) Thread.sleep(5);
        }
        System.out.println("(no callback within 30 s)");
    }
}
