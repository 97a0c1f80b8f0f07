package com.ixdaro.query.history.private_;

import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;

import java.util.List;

/**
 * Small DTO that encapsulates a query history entry along with its metadata.
 *
 * @param entry The query history entry.
 * @param metadata The metadata associated with the query history entry.
 */
public record EntryWithMetadata(
    QueryHistoryEntry entry, List<QueryMetadataAttribute> metadata) { }
