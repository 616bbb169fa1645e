package com.calveno.survivorio.andcn.official;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.PostHogServer;

/**
 * The start: does Unity's part and no more. It runs GameActivity inside GameUnityApp, reads a file
 * of Unity calls (one a line: a method name and its arguments, split at spaces; '#' starts a
 * comment), calls each on the activity by name as Unity does, and prints each call's return value
 * and every message Unity receives. It also starts the PostHog server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallsExample {

    @Test
    public void run() throws Exception {
        GameUnityApp app = (GameUnityApp) RuntimeEnvironment.getApplication();
        // A device grants INTERNET at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The port must be explicit in the URI: without one, getPort gives -1, and
        // InetSocketAddress throws IllegalArgumentException for it.
        int port = Uri.parse(GameUnityApp.getMetaData(app, "POSTHOG_HOST")).getPort();
        // The posthog.flags system property can override the flags file.
        PostHogServer server = new PostHogServer(port, System.getProperty("posthog.flags", "example/flags.json"));
        // setup() drives the activity through create, start and resume before the first call.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        // ShadowLog keeps every entry, so this count of entries already printed keeps each call's
        // output to its own messages.
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Words split on any run of whitespace, so an argument can never contain a space. For
            // example, "requestPermission android.permission.CAMERA scan" gives the method name
            // and two arguments.
            String[] words = line.split("\\s+");
            call(activity, words[0], Arrays.copyOfRange(words, 1, words.length));
            // Let answers that come on the main thread or from other threads arrive.
            for (int i = 0; i < 10; i++) {
                // Ten rounds of 50 ms give background answers about half a second. One that comes
                // later is printed under a later call.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Only entries logged under the Unity tag are read, which are the messages
            // UnitySendMessage received.
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (; shown < messages.size(); shown++) {
                System.out.println("  Unity got " + messages.get(shown).msg);
            }
        }
        server.stop();
    }

    private static void call(GameActivity activity, String name, String[] args) throws Exception {
        for (Method method : GameActivity.class.getMethods()) {
            // The first public method, inherited ones included, with the same name and argument
            // count wins. Overloads with equal counts are not told apart by type.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Only int and boolean are converted; every other parameter gets the raw word.
                    // parseInt throws on a non-number, and parseBoolean gives false for anything
                    // but "true" in any case.
                    values[i] = types[i] == int.class ? (Object) Integer.parseInt(args[i])
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
                }
                // An exception thrown by the called method comes out wrapped in
                // InvocationTargetException and ends the whole run.
                Object result = method.invoke(activity, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned " + result);
                }
                return;
            }
        }
        // Reached when no public method matches both the name and the argument count.
        throw new IllegalArgumentException("GameActivity has no public " + name + " taking " + args.length + " arguments");
    }
}
