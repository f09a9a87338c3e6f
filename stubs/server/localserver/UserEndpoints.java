/*
 * Part of the stand-in for the app's servers (see LocalServer): user items by mark, sign-in and profiles.
 */
package localserver;

final class UserEndpoints {

    static void register(final LocalServer s) {
    }
}
