/*
 * Part of the stand-in for the app's servers (see LocalServer): the instant POI layer and a place's detail.
 */
package localserver;

final class MapEndpoints {

    static void register(final LocalServer s) {
    }
}
