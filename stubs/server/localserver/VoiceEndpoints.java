/*
 * Part of the stand-in for the app's servers (see LocalServer): voice-search correction and the SOAP voice recognizer.
 */
package localserver;

final class VoiceEndpoints {

    static void register(final LocalServer s) {
    }
}
