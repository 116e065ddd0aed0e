/*
 * Plain holder read by paging code; both int fields start at 0, so a new instance asks for every
 * row from the first.
 */
package de.lanritro.x4.server.dataaccess;

/**
 * Offset and limit of a paged select, as PagedListExtractor applies them. 0 means no offset or
 * no limit, which is also the default.
 */
public class SelectSettings {

    private int offset;
    /**
     * Setters take any int; nothing here checks the range.
     */
    private int limit;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
