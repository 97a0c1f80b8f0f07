/*
 * Hands out query history DAOs, each wrapping a new Hibernate session opened from one shared
 * session factory; closing the provider closes that factory.
 */
package com.ixdaro.query.history.private_.dao;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;

@RequiredArgsConstructor
public class HibernateQueryHistoryDaoProvider implements IQueryHistoryDaoProvider {

  private final SessionFactory sessionFactory;

  @Override
  public IQueryHistoryDao getDao() {
    // The DAO owns this session and closes it in its own close method.
    return new HibernateQueryHistoryDao(sessionFactory.openSession());
  }

  @Override
  public void close() {
    sessionFactory.close();
  }
}
