/*
 * A plain stand-in for the tracking platform's server, for local runs and tests. It is not the
 * platform: it answers the app's calls over HTTPS on port 443 of the address that the hosts file
 * (-Djdk.net.hosts.file) gives its hosts, from a small state in memory,
 * seeded from stubs/server/data.json, for every host of stubs/server/hosts.
 *
 * This class is its core: start, the certificate, routing by path and the list of areas.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The endpoints of one area (accounts, devices, ...): one class each, listed in AREAS. */
    public interface Area {
        void register(StandInServer server);
    }

    /** Answers one request. Handlers run one at a time, holding the state's lock. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Answers an act for what the caller owns: its account, or one of its trackers. */
    public interface OwnHandler {
        Reply handle(JsonObject own, Request request) throws Exception;
    }

    /** Adding an area means adding its class and one line here. */
    private static final Area[] AREAS = {
            new AccountHandlers(),
            new DeviceHandlers(),
            new PlatformApiHandlers(),
            new UpdateHandlers(),
            new TileHandlers(),
            new ReportHandlers(),
            new SettingsHandlers(),
            new TrackerHandlers(),
            new LinkHandlers(),
            new StatObjectHandlers(),
            new TrackerParamsHandlers(),
            new AccountScreenHandlers(),
            new FinanceHandlers(),
            new ProfileHandlers(),
            new OperatorHandlers(),
            new TrackHandlers(),
            new JournalHandlers(),
            new GeozoneHandlers(),
            new TrafficHandlers(), // The traffic layer's service
    };

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StandInServer running;

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> acts = new HashMap<>();
    private Handler tiles;
    private State state;

    private StandInServer() {
        route("/param.php", request -> {
            Handler act = acts.get(request.param("act"));
            return act == null ? Reply.notFound() : act.handle(request);
        });
    }

    /** Starts the server once per JVM (projectDir is the project's root) and returns it. */
    public static synchronized StandInServer start(File projectDir) {
        if (running == null) {
            StandInServer server = new StandInServer();
            try {
                server.open(projectDir.getAbsoluteFile());
            } catch (Exception e) {
                throw new IllegalStateException("Stand-in server could not start", e);
            }
            running = server;
        }
        return running;
    }

    /** The running server, or null before start. */
    public static synchronized StandInServer running() {
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("standin: serving https on port 443 (see stubs/server/hosts)");
        Thread.currentThread().join();
    }

    /** The server's state. Tests read it; test code alone may change it, inside synchronized (state). */
    public State state() {
        return state;
    }

    /** Answers a path (such as /login.php or /api/v2/system/getPlatformInfo) on the platform hosts. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    // The handler already routed for a path, so that an area can add a rule in front of it
    public Handler routed(String path) {
        return routes.get(path);
    }

    /** Answers /param.php for one value of its act field. */
    public void act(String act, Handler handler) {
        acts.put(act, handler);
    }

    /** Answers /param.php's act for the account signed in with username and passmd; [{"result":1002}] if none. */
    public void accountAct(String act, OwnHandler handler) {
        act(act, request -> {
            JsonObject account = state.signedIn(request);
            return account == null ? Reply.array(1002) : handler.handle(account, request);
        });
    }

    /**
     * Answers /param.php's act for the signed-in account's tracker that imei names: [{"result":1002}]
     * when the credentials are refused, [{"result":1003}] when the account has no such tracker.
     */
    public void trackerAct(String act, OwnHandler handler) {
        accountAct(act, (account, request) -> {
            JsonObject tracker = state.ownTracker(State.str(account, "login"), request.param("imei"));
            return tracker == null ? Reply.array(1003) : handler.handle(tracker, request);
        });
    }

    /** Answers every request to a map tile host (a host outside .example). */
    public void tiles(Handler handler) {
        tiles = handler;
    }

    private void open(File projectDir) throws Exception {
        File hostsFile = new File(projectDir, "stubs/server/hosts");
        File dir = new File(projectDir, "target/standin");
        File truststore = new File(dir, "truststore.p12");
        if (!truststore.exists() || truststore.lastModified() < hostsFile.lastModified())
            makeStores(dir, readHosts(hostsFile));

        state = new State(new File(projectDir, "stubs/server/data.json"));
        for (Area area : AREAS)
            area.register(this);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(address(readHosts(hostsFile).get(0)), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::dispatch);
        https.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it, so a daemon
        // starter keeps the server from holding a test JVM open.
        Thread starter = new Thread(https::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Reply reply;
        try {
            Handler handler = request.host.endsWith(".example") ? routes.get(request.path) : tiles;
            synchronized (state) {
                reply = handler == null ? Reply.notFound() : handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, e.toString());
        }
        System.out.println("standin: " + request.method + " " + request.host + request.path + " -> " + reply.status);
        reply.send(exchange);
    }

    static List<String> readHosts(File file) throws IOException {
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++)
                hosts.add(words[i].toLowerCase(Locale.ROOT));
        }
        return hosts;
    }

    /** A self-signed certificate for every host, in keystore.p12 and (written last) truststore.p12. */
    /** Where the JVM's hosts setting puts the platform's host; loopback without the setting. */
    private static InetAddress address(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (IOException unknown) {
            return InetAddress.getLoopbackAddress();
        }
    }

    private static void makeStores(File dir, List<String> hosts) throws IOException, InterruptedException {
        dir.mkdirs();
        File keystore = new File(dir, "keystore.p12");
        File truststore = new File(dir, "truststore.p12");
        File cert = new File(dir, "standin.pem");
        keystore.delete();
        truststore.delete();
        String san = hosts.stream().map(host -> "dns:" + host).collect(Collectors.joining(","));
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + hosts.get(0), "-ext", "SAN=" + san,
                "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", truststore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0)
            throw new IOException("keytool " + args[0] + " failed: " + output);
    }
}
