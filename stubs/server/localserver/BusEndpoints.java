/*
 * Part of the stand-in for the app's servers (see LocalServer): bus lines and stations.
 */
package localserver;

final class BusEndpoints {

    static void register(final LocalServer s) {
    }
}
