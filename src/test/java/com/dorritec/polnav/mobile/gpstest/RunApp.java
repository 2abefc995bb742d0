/*
 * Replays a script of commands against the running app. It first reads the leading comment and
 * option lines, then launches MainActivity2 and passes each later line to the location manager
 * shadow, the screen, a service instance or the console. After every command it drains the main
 * looper and prints any new toast or started activity. At the end it dumps each file in the
 * external cache directory and writes a screenshot of the window. The service is built on the
 * first service command and keeps the last start path across commands.
 */
package com.dorritec.polnav.mobile.gpstest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app with Robolectric as its host and the location manager as its GPS
 * receiver, fed from a replay file (README). Run with mvn -q test -Dtest=RunApp -Dreplay=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Resource id names of the views printScreen reads; each must be a TextView.
     */
    private static final String[] VIEWS = {"mode", "time", "count", "receive_rmc_a", "satellites_status", "gps_status",
            "gps_provider_status", "located_status", "sat_status_data", "lon_lan", "save_button"};
    /**
     * Buttons whose enabled and highlighted state printScreen reports.
     */
    private static final String[] MODE_BUTTONS = {"nmea", "google", "android"};

    private Application app;
    private Activity activity;
    private ShadowLocationManager gps;
    private ServiceController<LocationListenerService> service;
    /**
     * Set by a service start and reused as the path of each later customized log command; null
     * until a start.
     */
    private String servicePath;
    /**
     * Number of toasts already seen, so printNews reports only newly shown ones.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // Script file from -Dreplay, or replay-example.txt in the working directory.
        List<String> lines = Files.readAllLines(new File(System.getProperty("replay", "replay-example.txt")).toPath());
        app = TestSupport.resetApp();
        gps = shadowOf(app.getSystemService(LocationManager.class));
        int first = 0;
        boolean playServices = true;
        // Scans the header: blank and # lines are skipped, playservices off clears the flag, and
        // the first other line ends the scan with first pointing at it.
        for (; first < lines.size(); first++) {
            String line = lines.get(first).trim();
            if (line.equals("playservices off")) {
                playServices = false;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                break;
            }
        }
        // Installed before the activity is built, since the starting mode depends on it.
        if (playServices) {
            TestSupport.installPlayServices(app);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity2.class, launcher).setup().get();
        TestSupport.idle();
        for (String line : lines.subList(first, lines.size())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits into the command word and the rest, e.g. gps 48.1 11.5 gives gps and 48.1
            // 11.5; args splits the rest again on whitespace.
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            String[] args = rest.split("\\s+");
            switch (words[0]) {
                case "nmea":
                    // The whole rest is the sentence, spaces included.
                    gps.simulateNmeaMessage(rest, System.currentTimeMillis());
                    break;
                case "gps":
                case "fused":
                    // Each provider is asked for one fix a second.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    // The command word is the provider name; args hold latitude, then longitude.
                    gps.simulateLocation(TestSupport.fix(words[0], Double.parseDouble(args[0]), Double.parseDouble(args[1])));
                    break;
                case "satellites":
                    GnssStatus.Builder builder = new GnssStatus.Builder();
                    for (String satellite : args) {
                        // Each argument is svid:cn0:used, e.g. 7:40:1 is satellite 7 at 40 and
                        // used in fix; any third part other than 1 means not used.
                        String[] parts = satellite.split(":");
                        builder.addSatellite(GnssStatus.CONSTELLATION_GPS, Integer.parseInt(parts[0]), Float.parseFloat(parts[1]),
                                45, 90, true, true, parts[2].equals("1"), false, 0, false, 0);
                    }
                    gps.simulateGnssStatus(builder.build());
                    break;
                case "gnss":
                    if (rest.equals("started")) {
                        gps.simulateGnssStatusStarted();
                    } else if (rest.equals("firstfix")) {
                        // 1000 is passed as the time to first fix.
                        gps.simulateGnssStatusFirstFix(1000);
                    } else {
                        // Any other gnss word, not just stopped, sends a stop.
                        gps.simulateGnssStatusStopped();
                    }
                    break;
                case "provider":
                    // Only on enables the provider; any other word disables it.
                    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, rest.equals("on"));
                    break;
                case "click":
                    // save is short for save_button; other words are taken as view id names.
                    tap(view(rest.equals("save") ? "save_button" : rest));
                    break;
                case "wait":
                    // Sleeps in real time, in milliseconds.
                    Thread.sleep(Long.parseLong(rest));
                    break;
                case "service":
                    // args[0] is the service action; the text after it keeps its inner spaces
                    // because it is cut from words[1], not rebuilt from args, e.g. service log a b
                    // gives action log and text a b.
                    service(args[0], words[1].substring(args[0].length()).trim());
                    break;
                case "print":
                    printScreen();
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
            // Drains the looper after each command so the screen has caught up before printNews.
            TestSupport.idle();
            printNews();
        }
        printFiles();
        // Relative to the working directory, so the target directory has to exist for the stream
        // to open.
        saveScreenshot(new File("target/screen.png"));
    }

    private View view(String idName) {
        // Resolves ids by name at run time, so the script can name any view; an unknown name
        // resolves to id 0.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /**
     * Sends a down/up touch pair at the view's centre through the window's dispatch, so the click
     * takes the same touch path as a finger.
     */
    private void tap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event carries an event time 50 ms after the down.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void service(String action, String text) {
        if (service == null) {
            service = Robolectric.buildService(LocationListenerService.class).create();
        }
        Intent intent = new Intent(app, LocationListenerService.class);
        // create and stop carry no path; start stores its text as the path; any other action word
        // sends a customized start that logs its text under that path.
        if (action.equals("create")) {
            intent.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.CREATE_SERVICE);
        } else if (action.equals("stop")) {
            intent.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.STOP_SERVICE);
        } else {
            intent.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.START_SERVICE);
            if (action.equals("start")) {
                servicePath = text;
            } else {
                intent.putExtra(LocationListenerService.KEY_CUSTOMIZED_SERVICE, true);
                intent.putExtra(LocationListenerService.KEY_LOG_CONTENT, text);
            }
            intent.putExtra(LocationListenerService.KEY_PATH, servicePath);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private void printScreen() {
        System.out.println("--- screen ---");
        for (String name : VIEWS) {
            System.out.println(name + ": " + ((TextView) view(name)).getText());
        }
        int pressed = app.getColor(R.color.btn_pressed);
        for (String name : MODE_BUTTONS) {
            Drawable background = view(name).getBackground();
            // Highlighted means a ColorDrawable background whose color equals btn_pressed.
            boolean highlighted = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == pressed;
            System.out.println("button " + name + ": " + (view(name).isEnabled() ? "enabled" : "disabled")
                    + (highlighted ? ", highlighted" : ""));
        }
        ListAdapter list = ((ListView) view("data_listview")).getAdapter();
        System.out.println("list (" + list.getCount() + "):");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItem(i));
        }
    }

    private void printNews() {
        // Only the latest toast text is printed, so several toasts from one command show as one
        // line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Drains every started activity; for a chooser, the wrapped mail intent is printed with
        // its address, subject, text and stream.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started.getAction());
            Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (mail != null) {
                String[] address = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
                System.out.println("  " + mail.getAction() + " to " + (address == null ? null : String.join(",", address)));
                System.out.println("  subject: " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
                System.out.println("  text: " + mail.getStringExtra(Intent.EXTRA_TEXT));
                System.out.println("  stream: " + mail.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
    }

    private void printFiles() throws Exception {
        File[] files = app.getExternalCacheDir().listFiles();
        // listFiles gives null when the directory can't be listed, and then nothing is printed.
        for (File file : files == null ? new File[0] : files) {
            System.out.println("--- file " + file.getName() + " ---");
            System.out.print(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
    }

    private void saveScreenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must be laid out; the
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
