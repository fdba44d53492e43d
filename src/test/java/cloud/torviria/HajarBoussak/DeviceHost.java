package cloud.torviria.HajarBoussak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part under Robolectric, which records startService and bindService
 * but runs no service: one instance per service of the manifest, each started Intent handed to
 * its onStartCommand, the main looper run, external storage mounted, media known to MediaPlayer
 * and files served over HTTP on this machine. Shared by the start and the tests.
 */
public class DeviceHost implements AutoCloseable {

    /**
     * Each waitFor round lets background threads run this long in real time, then advances the
     * main looper's clock by the same amount.
     */
    private static final long STEP_MS = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Id of each service's latest onStartCommand, compared with the id it passes to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Services bound in the constructor; destroyStopped never destroys these, as the system keeps
     * a bound service alive.
     */
    private final Set<String> bound = new HashSet<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * One counter shared by all services and only ever increased, so an id is never reused and
     * never 0.
     */
    private int startId = 1;

    public DeviceHost() {
        // Mounted before any service is created below, so the services already find storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric finds a bound binder by the Intent's action and component (not its extras),
        // else takes the one default. The screens bind both services with START; the audio
        // service, the default, also with the play action when they play before being bound.
        IBinder audio = bindable(AudioService.class, "cloud.torviria.HajarBoussak.audio.action.START");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio);
        bindable(AudioCacheService.class, "cloud.torviria.ReciterApp.AudioCache.action.START");
    }

    /**
     * Creates the service if needed and binds it directly; the service is then marked bound for
     * the rest of this host's life.
     */
    private IBinder bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        IBinder binder = service(cls).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        bound.add(cls.getName());
        return binder;
    }

    /** The running instance of a service, created on first use as the system does. */
    public <T extends Service> T service(Class<T> cls) {
        // Keyed by class name, so the tests and every started Intent reach the same instance;
        // create() runs onCreate only the first time.
        return cls.cast(services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create()).get());
    }

    /** Hands each started Intent to its service and runs the main looper until neither has work. */
    public void pump() {
        // Looper work can start services again, so this repeats until no started Intent is left.
        do {
            Intent last = null;
            // Compared by identity and only with the Intent just before, so a repeat further back
            // is handed over again.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; last = intent) {
                // Robolectric records bindService Intents as started too: an Intent that was
                // started and then bound is handed over once.
                if (intent != last) {
                    start(intent);
                }
            }
            // Runs only tasks already due; the looper clock does not advance here.
            shadowOf(Looper.getMainLooper()).idle();
            // After the looper, so a stopSelf made from a posted task is seen in this round.
            destroyStopped();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            throw new AssertionError("no service in the manifest for " + intent);
        }
        try {
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            // Recorded before the call, so a stopSelf(id) made inside onStartCommand matches this
            // start; three starts get ids 1, 2 and 3.
            lastStartIds.put(cls.getName(), startId);
            service(cls).onStartCommand(intent, 0, startId++);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A service that nobody binds is destroyed once it has stopped itself, with stopSelf() or
     * with the id of its last start (an IntentService when its queue is done); the next start
     * creates a new one.
     */
    private void destroyStopped() {
        for (Iterator<Map.Entry<String, ServiceController<?>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<?>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // Objects.equals compares the boxed ids by value and is false for a service that was
            // never started.
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                    || Objects.equals(shadow.getStopSelfId(), lastStartIds.get(entry.getKey())))) {
                entry.getValue().destroy();
                // Removed so the next service(cls) builds and creates a fresh instance.
                it.remove();
            }
        }
    }

    /**
     * Pumps until the condition holds, letting background threads work and the main looper's
     * clock (Handler delays, MediaPlayer positions) advance meanwhile; fails after timeoutMs.
     */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock deadline, since the background threads run in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        // Pumps once before the first check, and again after every step.
        for (pump(); !condition.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            // 10 ms here is 10_000_000 ns.
            LockSupport.parkNanos(STEP_MS * 1_000_000);
            // The looper clock moves at most as fast as real time: a 5_000 ms wait advances it by
            // 5 s or less.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Tells MediaPlayer about the track at a URL or file path, as the device's decoders would. */
    public void addMedia(String urlOrPath, int durationMs) {
        // The second value of MediaInfo is the preparation delay, here none; the entry matches
        // only a data source given the same string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urlOrPath), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Serves the bytes as contentType at path on 127.0.0.1 until close(); returns their URL. */
    public String serve(String path, String contentType, byte[] body) throws IOException {
        // Port 0 takes a free port, so every served file has its own server and port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length must equal the bytes written; with HttpServer a length of 0 sends the
            // body chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops without waiting for exchanges still in progress; the services are not destroyed.
        servers.forEach(server -> server.stop(0));
    }
}
