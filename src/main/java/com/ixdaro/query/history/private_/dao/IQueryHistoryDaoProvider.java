package com.ixdaro.query.history.private_.dao;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Provides instances of {@link IQueryHistoryDao}.
 */
public interface IQueryHistoryDaoProvider extends AutoCloseable {

  /**
   * @return A new connection to the query history database ready to be used.
   */
  IQueryHistoryDao getDao();

  /**
   * Provides a {@link IQueryHistoryDao} to the action and closes it when finished.
   *
   * @param action the action to execute
   */
  default <T> T executeReadAction(Function<IQueryHistoryDao, T> action) {
    // The DAO is closed when the action returns or throws, so the result must not depend on the
    // DAO after this returns.
    try (var dao = getDao()) {
      return action.apply(dao);
    }
  }

  /**
   * Provides a {@link IQueryHistoryDao} to the action and closes it when finished.
   * The action is executed in a transaction, with rollback in case of an exception.
   *
   * @param action the action to execute
   */
  default void executeWriteAction(Consumer<IQueryHistoryDao> action) {
    try (var dao = getDao()) {
      // The transaction is committed, or rolled back and rethrown, before the DAO is closed.
      dao.inTransaction(() -> action.accept(dao));
    }
  }
}
