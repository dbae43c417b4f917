package app.places;

import java.util.List;

/** Place search results in server order. */
public final class SearchResponse {
    public final List items;

    public SearchResponse(List items) {
        this.items = items;
    }
}
