/*
 * Part of the stand-in for the app's servers (see LocalServer): banner ads and their logs, the update check, the package download and the error-log upload.
 */
package localserver;

final class UpkeepEndpoints {

    static void register(final LocalServer s) {
    }
}
