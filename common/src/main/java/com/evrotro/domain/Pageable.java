package com.evrotro.domain;

/**
 * Paging request. BaseDAO only checks it for null: createSortQuery runs when one is given.
 */
public class Pageable {
}
