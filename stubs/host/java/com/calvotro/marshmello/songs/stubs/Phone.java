package com.calvotro.marshmello.songs.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone. It starts one of the app's launcher activities under Robolectric (the
 * host) as a phone starts it from the manifest (MAIN/LAUNCHER, resolved by the package manager),
 * with the songs' internet hosts at hand (SongServer on SongServer.DEFAULT_PORT serving
 * stubs/server), performs the steps of its command line, prints what the screen shows after each
 * step and at the end saves a screenshot. What the host leaves out, this device does:
 * - Services: Robolectric only records startService and bindService. The shadows below run them as
 *   the OS does, one instance per service, on the main thread: onCreate, onStartCommand, onBind and
 *   onServiceConnected, onUnbind, and onDestroy once stopped (stopService, stopSelf of the last
 *   start) and unbound. An IntentService's worker thread runs by itself.
 * - Playback: Robolectric's MediaPlayer plays nothing it has not been told of, so every data source
 *   the app sets is registered as a track of TRACK_MS that takes PREPARE_MS to prepare
 *   (ShadowMediaPlayer.setMediaInfoProvider); it then plays, completes and reports as a player does.
 * - Time: `wait` runs the main looper in small steps while real time passes, so background
 *   threads, AsyncTasks and downloads progress and the host's clock keeps pace.
 * - Managed dialogs: Robolectric's activity prepares a dialog only when it makes it, and its
 *   removeDialog leaves the dialog showing; the platform's own showDialog and removeDialog run.
 * - Shared storage is mounted (Robolectric's is removed).
 * - System screens: as on a fresh install, the app may not change system settings and holds no
 *   runtime permission; `allow` and `deny` play the user answering the system screen the app
 *   opened last (the permission dialog, or the write-settings switch) and coming back.
 * Command: build-tools/start.sh [activity] [--shot file.png] [steps...] (README.md, "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Services.class, Phone.Dialogs.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private static final String ARGS = "phone.args";
    private static final int TRACK_MS = 180_000;
    private static final int PREPARE_MS = 200;
    private static final long SLICE_MS = 20;
    private static final List<String> STEPS = Arrays.asList("tap", "tap-row", "long-press-row",
            "menu", "dialog-button", "seek", "wait", "back", "restart", "allow", "deny");

    /** The running device, for the shadows. */
    private static Phone device;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Running> services = new ConcurrentHashMap<>();
    private String launcher;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private int toastsSeen;
    /** The system screen the app opened last, which `allow` and `deny` answer. */
    private Intent opened;

    /** A service as the OS keeps it. */
    private static class Running {
        Service service;
        boolean started;
        int lastStartId;
        Intent bindIntent;
        IBinder binder;
        final List<ServiceConnection> connections = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty(ARGS, String.join("\n", args));
        SongServer server;
        try {
            server = SongServer.start(SongServer.DEFAULT_PORT);
        } catch (BindException e) {
            System.out.println("Port " + SongServer.DEFAULT_PORT + " is taken: " + e.getMessage());
            System.exit(2);
            return;
        }
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            for (String line : failure.getTrace().split("\n")) {
                if (!line.matches("\\s+at (org\\.junit|org\\.robolectric\\.internal|java\\.base|jdk\\.internal).*")) {
                    System.out.println(line);
                }
            }
        }
        System.out.println(result.wasSuccessful() ? "Done." : "Failed.");
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        device = this;
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
        LinkedList<String> args = new LinkedList<>(Arrays.asList(System.getProperty(ARGS, "").split("\n")));
        args.remove("");
        File shot = new File("target/screenshot.png");
        if (args.contains("--shot")) {
            shot = new File(args.get(args.indexOf("--shot") + 1));
            args.remove(args.indexOf("--shot") + 1);
            args.remove("--shot");
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = Shadow.extract(app.getSystemService(AppOpsManager.class));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        launcher = chooseLauncher(args.isEmpty() || STEPS.contains(args.peek()) ? null : args.pop());
        try {
            launch();
            show("start " + launcher);
            while (!args.isEmpty()) {
                String step = args.pop();
                int count = step.equals("long-press-row") ? 2 : step.matches("back|restart|allow|deny") ? 0 : 1;
                if (!STEPS.contains(step) || args.size() < count) {
                    throw new IllegalArgumentException("Unknown step or missing argument: " + step
                            + " (steps: " + STEPS + ")");
                }
                List<String> values = new ArrayList<>(args.subList(0, count));
                args.subList(0, count).clear();
                perform(step, values);
                show((step + " " + String.join(" ", values)).trim());
            }
        } finally {
            if (activity != null) {
                screenshot(shot);
            }
        }
    }

    private String chooseLauncher(String choice) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            names.add(info.activityInfo.name);
        }
        System.out.println("Launcher activities: " + names);
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (choice == null || choice.equals(String.valueOf(i)) || name.equals(choice)
                    || name.endsWith("." + choice)) {
                return name;
            }
        }
        throw new IllegalArgumentException("No launcher activity " + (choice == null ? "in the manifest" : choice));
    }

    private void launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app.getPackageName(), launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent);
        activity = controller.setup().get();
        idle();
    }

    /** Destroys the screen, as when the user leaves it or the app is killed. */
    private void close() {
        if (activity != null) {
            controller.pause().stop().destroy();
            activity = null;
            idle();
        }
    }

    private void perform(String step, List<String> values) throws Exception {
        if (activity == null && !step.equals("restart") && !step.equals("wait")) {
            throw new IllegalStateException("The app is closed; only restart or wait can follow.");
        }
        String value = values.isEmpty() ? null : values.get(0);
        switch (step) {
            case "tap":
                view(value).performClick();
                break;
            case "tap-row":
                row(Integer.parseInt(value)).performClick();
                break;
            case "long-press-row":
                longPress(row(Integer.parseInt(value)), values.get(1));
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(value));
                break;
            case "dialog-button":
                dialogButton(value);
                break;
            case "seek":
                SeekBar bar = (SeekBar) view("seekbar");
                SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                listener.onStartTrackingTouch(bar);
                ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar,
                        "setProgressInternal", ClassParameter.from(int.class, Integer.parseInt(value)),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                listener.onStopTrackingTouch(bar);
                break;
            case "wait":
                for (long waited = 0; waited < Long.parseLong(value); waited += SLICE_MS) {
                    Thread.sleep(SLICE_MS);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SLICE_MS));
                    reap();
                }
                break;
            case "back":
                if (!showingDialogs().isEmpty()) { // the dialog on top takes it
                    showingDialogs().get(showingDialogs().size() - 1).onBackPressed();
                    break;
                }
                activity.onBackPressed();
                idle();
                if (activity.isFinishing()) {
                    close();
                }
                break;
            case "allow":
            case "deny":
                answer(step.equals("allow"));
                break;
            default: // restart: the app is killed, the launcher starts it again
                // A real kill ends the process without onPause, onStop or onDestroy on the
                // activity and without onDestroy on its services, and static fields start over.
                // Here close() and destroy() run those callbacks and static fields keep their
                // values.
                close();
                for (Running running : new ArrayList<>(services.values())) {
                    destroy(running);
                }
                launch();
                break;
        }
        idle();
    }

    /** The user answers the system screen the app opened, and the app gets its result. */
    private void answer(boolean allow) {
        if (opened == null) {
            throw new IllegalStateException("No system screen is open");
        }
        Intent result = null;
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(opened.getAction())) {
            ShadowAppOpsManager ops = Shadow.extract(app.getSystemService(AppOpsManager.class));
            ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        } else {
            String[] names = opened.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            for (String name : names) {
                if (allow) {
                    shadowOf(app).grantPermissions(name);
                }
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, !allow);
            }
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        }
        shadowOf(activity).receiveResult(opened, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        opened = null;
    }

    private void longPress(View row, String choice) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            titles.add(i + " " + item.getTitle());
            if (chosen == null && (choice.equals(String.valueOf(i))
                    || choice.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
                chosen = item;
            }
        }
        System.out.println("context menu \"" + menu.getHeaderTitle() + "\": " + titles);
        if (chosen == null) {
            throw new IllegalArgumentException("No context menu item " + choice);
        }
        activity.onContextItemSelected(chosen);
    }

    private void dialogButton(String which) {
        int button = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        List<Dialog> dialogs = showingDialogs();
        if (dialogs.isEmpty()) {
            throw new IllegalStateException("No dialog is showing");
        }
        Dialog dialog = dialogs.get(dialogs.size() - 1);
        View view = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
    }

    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No id " + name);
        }
        return id;
    }

    private View view(String name) {
        View view = activity.findViewById(id(name));
        if (view == null) {
            throw new IllegalArgumentException("No view " + name + " on the screen");
        }
        return view;
    }

    /** The n-th row of `recycler`, scrolled into view. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) view("recycler");
        list.scrollToPosition(position);
        relayout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + position);
        }
        return holder.itemView;
    }

    private static void relayout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        reap();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity != null) {
            relayout(activity.getWindow().getDecorView());
        }
    }

    private void show(String step) {
        System.out.println("== " + step);
        if (activity == null) {
            System.out.println("(the app is closed)");
        } else {
            View toolbar = find(activity.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
            System.out.println("title: " + (toolbar != null
                    ? ((android.support.v7.widget.Toolbar) toolbar).getTitle() : activity.getTitle()));
            View list = find("recycler");
            if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null) {
                RecyclerView recycler = (RecyclerView) list;
                System.out.println("rows: " + recycler.getAdapter().getItemCount());
                for (int i = 0; i < recycler.getChildCount(); i++) {
                    View row = recycler.getChildAt(i);
                    System.out.println("  " + recycler.getChildAdapterPosition(row) + ": " + texts(row));
                }
            }
            if (find("track_title") != null) {
                System.out.println("track: " + texts(find("track_title")) + "  "
                        + texts(find("time_current")) + " / " + texts(find("time_total")));
            }
            if (find("seekbar") instanceof SeekBar) {
                SeekBar bar = (SeekBar) find("seekbar");
                System.out.println("seekbar: " + bar.getProgress() + " of " + bar.getMax());
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        for (Dialog dialog : showingDialogs()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("opens: " + intent + " " + intent.getExtras());
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())
                    || "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                opened = intent;
            }
        }
    }

    private View find(String name) {
        int id = activity.getResources().getIdentifier(name, "id", app.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews in a view, in order. */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(" | ", texts);
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.remove(dialog); // a dialog shown again is listed again, on top
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The screen and its showing dialogs over it, as a PNG. */
    private void screenshot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : showingDialogs()) {
            View view = dialog.getWindow().getDecorView();
            Paint dim = new Paint();
            dim.setColor(0x99000000);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), dim);
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    // The services, as the OS runs them.

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private Running running(ComponentName component, Intent intent) throws Exception {
        Running running = services.get(component.getClassName());
        if (running == null) {
            running = new Running();
            running.service = (Service) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            ServiceController.of(running.service, intent);
            services.put(component.getClassName(), running);
            running.service.onCreate();
        }
        return running;
    }

    private ComponentName start(Intent intent) {
        ComponentName component = resolve(intent);
        if (component != null) {
            post(() -> {
                Running running = running(component, intent);
                running.started = true;
                running.service.onStartCommand(intent, 0, ++running.lastStartId);
            });
        }
        return component;
    }

    private boolean stop(Intent intent) {
        ComponentName component = resolve(intent);
        Running running = component == null ? null : services.get(component.getClassName());
        if (running == null || !running.started) {
            return false;
        }
        post(() -> stopped(running));
        return true;
    }

    /** Stops the services whose stopSelf named their last start (Robolectric only notes it). */
    private void reap() {
        for (Running running : services.values()) {
            ShadowService shadow = Shadow.extract(running.service);
            if (running.started && shadow.isStoppedBySelf()) {
                int startId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                if (startId <= 0 || startId == running.lastStartId) {
                    stopped(running);
                }
            }
        }
    }

    private void stopped(Running running) {
        running.started = false;
        if (running.connections.isEmpty()) {
            destroy(running);
        }
    }

    // The bind flags are never passed in, so the service is created and bound whatever they are.
    // On Android a bind without BIND_AUTO_CREATE does not create a service that is not already
    // running.
    private boolean bind(Intent intent, ServiceConnection connection) {
        ComponentName component = resolve(intent);
        if (component != null) {
            post(() -> {
                Running running = running(component, intent);
                // onBind runs only while no intent is bound, so a second client with a different
                // intent gets the first binder. Android calls onBind once for each distinct
                // intent, compared with Intent.filterEquals.
                if (running.bindIntent == null) {
                    running.bindIntent = intent;
                    running.binder = running.service.onBind(intent);
                }
                running.connections.add(connection);
                if (running.binder != null) {
                    connection.onServiceConnected(component, running.binder);
                } else {
                    connection.onNullBinding(component);
                }
            });
        }
        return component != null;
    }

    // A connection that was never bound is ignored here; Android's unbindService throws
    // IllegalArgumentException for a connection that is not registered.
    private void unbind(ServiceConnection connection) {
        post(() -> {
            for (Running running : new ArrayList<>(services.values())) {
                if (running.connections.remove(connection) && running.connections.isEmpty()) {
                    // The return value of onUnbind is dropped, and a later bind calls onBind
                    // again. On Android, if onUnbind returned true, a new client brings onRebind
                    // instead.
                    running.service.onUnbind(running.bindIntent);
                    running.bindIntent = null;
                    if (!running.started) {
                        destroy(running);
                    }
                }
            }
        });
    }

    private void destroy(Running running) {
        if (services.remove(running.service.getClass().getName()) != null) {
            running.service.onDestroy();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private void post(Work work) {
        main.post(() -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Context calls that start, stop, bind and unbind services go to the device. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            return device.start(intent);
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return device.start(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            return device.stop(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return device.bind(intent, connection);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            device.unbind(connection);
        }
    }

    /** The activity's managed dialogs, as the platform keeps them. */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(Platform.class, realActivity).removeDialog(id);
        }
    }
}
