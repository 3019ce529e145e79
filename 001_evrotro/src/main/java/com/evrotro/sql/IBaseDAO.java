/*
 * Contract for building query, count and update statements for entity type E, each returned as a
 * ResponseBaseDAO that pairs statement text with named parameter values. Entity overloads convert
 * E to a map first. The four string-returning methods are the clause pieces the builders assemble.
 */
package com.evrotro.sql;

import com.evrotro.domain.Pageable;
import com.evrotro.sql.model.ResponseBaseDAO;

import java.util.Map;

public interface IBaseDAO<E> {
    ResponseBaseDAO createQuery(Map<String, Object> queryParams, Pageable pageable);

    ResponseBaseDAO createQuery(Map<String, Object> queryParams);

    ResponseBaseDAO createQueryCount(Map<String, Object> queryParams);

    ResponseBaseDAO createQuery(E e);

    ResponseBaseDAO createQueryCount(E e);

    /**
     * keyId must be one of the entity's allowed query names.
     */
    ResponseBaseDAO createUpdate(Map<String, Object> updateParams, String keyId);

    ResponseBaseDAO createUpdate(E e);

    ResponseBaseDAO createUpdateFull(E e);

    String createSortQuery(Map<String, Object> queryParams, Map<String, Object> values);

    String createJoinQuery(Map<String, Object> queryParams, Map<String, Object> values);

    String createWhereQuery(Map<String, Object> queryParams, Map<String, Object> values);

    String createOrderQuery(Map<String, Object> queryParams);

    Map<String, Object> converEntityToMapQuery(E e);
}
