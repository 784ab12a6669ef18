package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The test host: does for the app what Android does and Robolectric leaves out. start() starts the
 * stub server on port 8370, creates AudioService and AudioCacheService and connects the screens'
 * bindService calls to them, and registers the songs (bundled assets and the stub server's files)
 * as MediaPlayer and MediaMetadataRetriever data sources, with the duration and tags read from the
 * Ogg files themselves. runServices() runs the services that the app started: an IntentService
 * handles each intent at once, other services get onStartCommand on their one instance.
 * runUntil() also lets background threads (downloads, AsyncTasks) post their results. The screen
 * tests share their steps through it too: pressing views, reading texts, picking row menu entries.
 */
public final class AppHost {
    public static final int STUB_PORT = 8370;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<DataSource, File> media = new HashMap<>();
    /**
     * The intents that the app only binds with. Robolectric lists every bindService call among the
     * started services too, but Android does not start a service that it binds.
     */
    private static final java.util.Set<Intent.FilterComparison> bindOnly = new java.util.HashSet<>();
    private static StubServer server;
    private static int startId;

    private AppHost() {
    }

    public static void start() throws IOException {
        server = new StubServer(STUB_PORT);
        Application app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder, where AudioCacheMap keeps files.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (File file : listFiles(new File("src/main/assets"))) {
            String path = new File("src/main/assets").toPath().relativize(file.toPath()).toString();
            if (path.endsWith(".ogg")) {
                AssetFileDescriptor afd = app.getAssets().openFd(path);
                register(DataSource.toDataSource(afd), file);
                register(DataSource.toDataSource("asset@" + afd.getStartOffset()), file);
                afd.close();
            }
        }
        for (File file : listFiles(new File("stubs/server/songs"))) {
            register(DataSource.toDataSource("http://localhost:" + STUB_PORT + "/songs/" + file.getName()), file);
        }
        media.put(DataSource.toDataSource("http://localhost:" + STUB_PORT + "/live"), null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (media.containsKey(source) && (media.get(source) == null)) {
                // The live stream has no length and does not end: its one event lies far ahead.
                ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
                live.scheduleEventAtOffset(Integer.MAX_VALUE / 2, (player, shadow) -> { });
                return live;
            }
            // Besides the songs above, a file of the app's cache folder (a download) plays.
            File file = media.containsKey(source) ? media.get(source) : findCached(source);
            return (file != null) ? new ShadowMediaPlayer.MediaInfo(OggFile.durationMillis(file), 0) : null;
        });
        AudioService audioService = (AudioService) service(AudioService.class);
        Intent startIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START", null, app, AudioService.class);
        bind(startIntent, audioService);
        bind(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        bind(cacheIntent, service(AudioCacheService.class));
        bindOnly.add(new Intent.FilterComparison(startIntent));
        bindOnly.add(new Intent.FilterComparison(cacheIntent));
    }

    /**
     * Destroys the services and drops what the app keeps in static fields from one test to the
     * next: the local broadcast manager (and the receivers of earlier screens) and the cache maps.
     */
    public static void stop() throws ReflectiveOperationException {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        media.clear();
        bindOnly.clear();
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.putCache("audio_cache.dat", null);
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static StubServer server() {
        return server;
    }

    /**
     * Runs every service that the app has started until none is left, and the main looper's
     * pending messages (local broadcasts, posted results) in between.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                IntentServiceController<? extends IntentService> controller = Robolectric
                        .buildIntentService(type.asSubclass(IntentService.class), intent).create();
                controller.handleIntent();
                controller.destroy();
            }
            else {
                service(type).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs services and the main looper until the condition holds, letting background threads
     * work in between; fails after ten seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not reached in time");
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Starts the launcher, taps the screen titled title in its list and returns the intent that
     * the launcher started, which Android would hand to the screen.
     */
    public static Intent launch(String title) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("The launcher lists no screen titled " + title);
        }
        return started;
    }

    /**
     * Presses the activity's view with the id and runs the services that the press started.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    /**
     * The text of the activity's TextView with the id.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The text of the TextView with the id under root.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The text of the dialog's TextView with the id.
     */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The titles of the rows that the activity's list shows.
     */
    public static List<String> rowTitles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    /**
     * The context menu of the row at position, as a long press builds it once the main looper is idle.
     */
    public static ContextMenu rowMenu(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenu menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * The groups of the entries in the context menu of the row at position, in their order.
     */
    public static List<Integer> rowMenuGroups(Activity activity, int position) {
        ContextMenu menu = rowMenu(activity, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * The entry of the group in the context menu of the row at position; fails if there is none.
     */
    public static MenuItem rowEntry(Activity activity, int position, int group) {
        ContextMenu menu = rowMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("Row " + position + " has no entry of group " + group);
    }

    /**
     * Picks the entry of the group in the row's context menu and runs the services that it started.
     */
    public static void chooseFromRowMenu(Activity activity, int position, int group) {
        activity.onContextItemSelected(rowEntry(activity, position, group));
        runServices();
    }

    /**
     * The activity's options menu, created and prepared as Android does before showing it.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The text of the share intent that the activity started last; fails if it started another.
     */
    public static String sharedText(Activity activity) {
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The preferences in which the screens keep their shuffle and repeat modes.
     */
    public static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.AudioActivity", 0);
    }

    /**
     * The text of the view with the id in the track info dialog on screen; null while either is hidden.
     */
    public static String trackInfoText(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                TextView view = (TextView) dialog.findViewById(id);
                return ((view != null) && (view.getVisibility() == View.VISIBLE))
                        ? view.getText().toString() : null;
            }
        }
        return null;
    }

    /**
     * Sets the app op that lets the app write system settings, which Robolectric allows by default.
     */
    public static void setWriteSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The track info dialog, once the fetch has shown it in place of the progress dialog.
     */
    public static Dialog awaitTrackInfo() {
        runUntil(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private static void bind(Intent intent, Service service) {
        IBinder binder = service.onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()), binder);
    }

    private static void register(DataSource source, File file) throws IOException {
        media.put(source, file);
        for (Map.Entry<Integer, String> tag : OggFile.tags(file).entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
    }

    /**
     * The file of the app's cache folder that source names, or null.
     */
    private static File findCached(DataSource source) {
        try {
            for (File file : listFiles(RuntimeEnvironment.getApplication().getCacheDir())) {
                if (DataSource.toDataSource(file.getPath()).equals(source)) {
                    return file;
                }
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static java.util.List<File> listFiles(File dir) throws IOException {
        java.util.List<File> files = new java.util.ArrayList<>();
        if (dir.isDirectory()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                paths.filter(Files::isRegularFile).forEach(p -> files.add(p.toFile()));
            }
        }
        return files;
    }

    /**
     * Reads what a player would from an Ogg Vorbis file: its length from the last page's granule
     * position and the sample rate, and its TITLE, ARTIST, ALBUM and DATE comments.
     */
    static final class OggFile {
        static int durationMillis(File file) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                int rate = readInt(data, indexOf(data, "\u0001vorbis", 0) + 12);
                int last = lastIndexOf(data, "OggS", data.length);
                long granule = 0;
                for (int i = 0; i < 8; i++) {
                    granule |= (data[last + 6 + i] & 0xFFL) << (8 * i);
                }
                return (int) (granule * 1000 / rate);
            }
            catch (IOException e) {
                return -1;
            }
        }

        static Map<Integer, String> tags(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            Map<Integer, String> tags = new HashMap<>();
            int at = indexOf(data, "\u0003vorbis", 0) + 7;
            at += 4 + readInt(data, at);
            int count = readInt(data, at);
            at += 4;
            for (int i = 0; i < count; i++) {
                int length = readInt(data, at);
                String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
                at += 4 + length;
                int equals = comment.indexOf('=');
                String name = comment.substring(0, equals).toUpperCase();
                String value = comment.substring(equals + 1);
                if (name.equals("TITLE")) {
                    tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, value);
                }
                else if (name.equals("ARTIST")) {
                    tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, value);
                }
                else if (name.equals("ALBUM")) {
                    tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, value);
                }
                else if (name.equals("DATE")) {
                    tags.put(MediaMetadataRetriever.METADATA_KEY_YEAR, value);
                }
            }
            return tags;
        }

        private static int readInt(byte[] data, int at) {
            return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16
                    | (data[at + 3] & 0xFF) << 24;
        }

        private static int indexOf(byte[] data, String text, int from) {
            byte[] needle = text.getBytes(StandardCharsets.ISO_8859_1);
            for (int i = from; i <= data.length - needle.length; i++) {
                if (matchesAt(data, needle, i)) {
                    return i;
                }
            }
            return -1;
        }

        private static int lastIndexOf(byte[] data, String text, int from) {
            byte[] needle = text.getBytes(StandardCharsets.ISO_8859_1);
            for (int i = Math.min(from, data.length - needle.length); i >= 0; i--) {
                if (matchesAt(data, needle, i)) {
                    return i;
                }
            }
            return -1;
        }

        private static boolean matchesAt(byte[] data, byte[] needle, int at) {
            for (int j = 0; j < needle.length; j++) {
                if (data[at + j] != needle[j]) {
                    return false;
                }
            }
            return true;
        }
    }
}
