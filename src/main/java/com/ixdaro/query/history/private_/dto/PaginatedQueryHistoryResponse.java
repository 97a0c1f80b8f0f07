package com.ixdaro.query.history.private_.dto;

import java.util.List;

/**
 * Wrapper for paginated query history results.
 *
 * <p>Contains the current page of data and pagination metadata about the full result set.
 */
public record PaginatedQueryHistoryResponse(List<QueryHistoryDto> data,
                                            PaginationMetadata pagination) {

  /**
   * Pagination metadata information fields are self-explanatory.
   */
  public record PaginationMetadata(
      int pageNumber,
      int pageSize,
      long totalItems,
      int totalPages
  ) {
    /**
     * Creates pagination metadata from the given parameters.
     * The total number of pages is computed from {@code pageSize} and {@code totalItems}.
     *
     * @param pageNumber the page number of this response
     * @param pageSize   the page size of this response
     * @param totalItems total number of data items
     * @return constructed {@link PaginationMetadata}
     */
    public static PaginationMetadata of(int pageNumber,
                                        int pageSize,
                                        long totalItems) {
      // A size of zero or less is rejected here because the page count below divides by it.
      if (pageSize <= 0) {
        throw new IllegalArgumentException("pageSize must be greater than 0, got: " + pageSize);
      }
      // Ceiling division in integer arithmetic: 25 items at size 10 give 24 / 10 + 1 = 3 pages,
      // and 20 items give 19 / 10 + 1 = 2. Zero items is handled on its own to give 0 pages, since
      // (0 - 1) / 10 + 1 would give 1. The result is capped at Integer.MAX_VALUE before the cast
      // so a very large long total does not wrap to a negative int.
      int totalPages = totalItems == 0
          ? 0
          : (int) Math.min((totalItems - 1) / pageSize + 1, Integer.MAX_VALUE);
      // pageNumber is stored as given and is not checked against totalPages.
      return new PaginationMetadata(pageNumber, pageSize, totalItems, totalPages);
    }
  }
}
