/*
 * The start command's host (see README): opens the app in Robolectric with the simulated speaker
 * switched on and advertising, then reads a user's actions from standard input, one a line, and
 * after each prints what the screen shows.
 */
package com.jieli.speaker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    private static final String HELP = "actions: tap <text|description|id> | hold <target> <ms> | type <text> | "
            + "seek <id> <percent> | back | wait <ms> | shot <file.png> | speaker voice|drop|off|card-out|card-in | quit";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = Host.start();
        System.out.println(HELP);
        System.out.print(host.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.top() != null && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            try {
                switch (words[0]) {
                    case "tap":
                        host.tap(rest);
                        break;
                    case "hold":
                        host.hold(rest.substring(0, rest.lastIndexOf(' ')), Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1)));
                        break;
                    case "type":
                        host.type(rest);
                        break;
                    case "seek":
                        host.seek(rest.substring(0, rest.lastIndexOf(' ')), Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1)));
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        host.settle(Long.parseLong(rest));
                        break;
                    case "shot":
                        host.screenshot(rest);
                        System.out.println("saved " + rest);
                        break;
                    case "speaker":
                        speaker(host, rest);
                        break;
                    case "quit":
                        return;
                    default:
                        System.out.println(HELP);
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print(host.describe());
        }
    }

    private static void speaker(Host host, String what) throws Exception {
        switch (what) {
            case "voice":
                host.speaker.pressVoiceKey(new byte[70 * 25]);
                break;
            case "drop":
                host.speaker.dropLink();
                break;
            case "off":
                host.speaker.switchOff();
                break;
            case "card-out":
                host.speaker.removeCard();
                break;
            case "card-in":
                host.speaker.insertCard();
                break;
            default:
                throw new IllegalArgumentException("speaker voice|drop|off|card-out|card-in");
        }
        host.settle(300);
    }
}
