/*
 * Part of the stand-in for the app's servers (see LocalServer): route start and end candidates and the route-detail ad service.
 */
package localserver;

final class RouteEndpoints {

    static void register(final LocalServer s) {
    }
}
