/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the platform's home page, which the regional settings' connection check asks for.
 */
package standin.server;

public final class SettingsHandlers implements StandInServer.Area {
    @Override
    public void register(StandInServer server) {
        server.route("/", request -> Reply.text("platform"));
    }
}
