/*
 * The query-building contract for one entity type. Each create method returns a statement string
 * with its parameter values, while the string-returning methods build single clauses that the
 * create methods assemble.
 */
package com.evrotro.sql;

import com.evrotro.domain.Pageable;
import com.evrotro.sql.model.ResponseBaseDAO;

import java.util.Map;

public interface IBaseDAO<E> {
    public ResponseBaseDAO createQuery(Map<String, Object> queryParams, Pageable pageable);

    public ResponseBaseDAO createQuery(Map<String, Object> queryParams);

    public ResponseBaseDAO createQueryCount(Map<String, Object> queryParams);

    public ResponseBaseDAO createQuery(Object e);

    public ResponseBaseDAO createQueryCount(Object e);

    /**
     * Throws IllegalArgumentException when keyId is not a query field of the search class.
     */
    public ResponseBaseDAO createUpdate(Map<String, Object> updateParams, String keyId);

    public ResponseBaseDAO createUpdate(Object e);

    public ResponseBaseDAO createUpdateFull(Object e);

    public String createSortQuery(Map<String, Object> queryParams, Map<String, Object> values);

    public String createJoinQuery(Map<String, Object> queryParams, Map<String, Object> values);

    public String createWhereQuery(Map<String, Object> queryParams, Map<String, Object> values);

    public String createOrderQuery(Map<String, Object> queryParams);

    /**
     * Maps each non-null QueryField value of the entity to its query name.
     */
    public Map<String, Object> converEntityToMapQuery(Object e);
}
