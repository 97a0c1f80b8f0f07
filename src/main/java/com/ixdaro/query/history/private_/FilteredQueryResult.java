package com.ixdaro.query.history.private_;

import java.util.List;

/**
 * Small class that represent the information necessary to effectively retrieve query history values
 * from a page.
 *
 * @param data The data returned from a page.
 * @param totalCount Total number of returned results from a filtered query.
 */
public record FilteredQueryResult(List<EntryWithMetadata> data, long totalCount) {}
