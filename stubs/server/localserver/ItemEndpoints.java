/*
 * Part of the stand-in for the app's servers (see LocalServer): user items, their votes and images, hot items and tags.
 */
package localserver;

final class ItemEndpoints {

    static void register(final LocalServer s) {
    }
}
