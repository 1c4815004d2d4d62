/*
 * The start command's host (see README): opens the app in Robolectric with the simulated speaker
 * switched on and advertising, then reads a user's actions from standard input, one a line, and
 * after each prints what the screen shows. The phone keeps the app's saved preferences in
 * target/phone between starts; --new-phone clears them first.
 */
package com.jieli.speaker;

import android.app.QueuedWork;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    private static final String HELP = "actions: tap <text|description|id> | hold <target> <ms> | drag <target> <dx> <dy> | type <text> | "
            + "seek <id> <percent> | back | wait <ms> | shot <file.png> | speaker voice|drop|off|card-out|card-in | quit";

    /** What the phone's app saved (its shared_prefs files), kept from one start to the next. */
    private static final File KEPT = new File("target/phone/shared_prefs");

    public static void main(String[] args) {
        File[] kept = KEPT.listFiles();
        if (Arrays.asList(args).contains("--new-phone") && kept != null) {
            for (File file : kept) file.delete();
        }
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        copy(KEPT, prefs);
        Host host = Host.start();
        System.out.println(HELP);
        System.out.print(host.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        input:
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
                    case "drag": {
                        String[] d = rest.split(" ");
                        host.drag(rest.replaceAll("( \\S+){2}$", ""), Float.parseFloat(d[d.length - 2]), Float.parseFloat(d[d.length - 1]));
                        break;
                    }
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
                        break input;
                    default:
                        System.out.println(HELP);
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print(host.describe());
        }
        QueuedWork.waitToFinish();
        copy(prefs, KEPT);
    }

    /** Copies the files of the folder from (none where it is absent) into the folder to. */
    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void speaker(Host host, String what) throws Exception {
        switch (what) {
            case "voice":
                host.speaker.pressVoiceKey(new byte[Speaker.VOICE_FRAME * 25]);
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
        host.settle(Host.SETTLE_MS);
    }
}
