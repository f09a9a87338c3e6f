/*
 * Part of the stand-in for the app's servers (see LocalServer): search, category and nearby search, suggestions, POI recommendations, the POI detail page and the search-result ad service.
 */
package localserver;

final class SearchEndpoints {

    static void register(final LocalServer s) {
    }
}
