/*
 * Builds select, count and update statement strings with :named parameters for the entity type a
 * subclass supplies as its generic argument, and returns each string with its value map in a
 * ResponseBaseDAO. The constructor reads the entity's TableName annotation once to fix the table
 * name, the search class and both select prefixes. Filters come either from a map or from an
 * entity's non-null QueryField fields. Only names that getQueryParamByClass returns for the search
 * class ever reach a where or set clause. Subclasses can override the join and sort hooks, which
 * add nothing here.
 */
package com.evrotro.sql;

import com.evrotro.anotation.QueryField;
import com.evrotro.anotation.SearchClass;
import com.evrotro.anotation.Supperclass;
import com.evrotro.anotation.TableName;
import com.evrotro.domain.Pageable;
import com.evrotro.sql.model.ResponseBaseDAO;
import com.evrotro.sql.model.UpdateModel;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BaseDAO<E> implements IBaseDAO<E> {
    protected Class<E> type;
    /**
     * Class whose QueryField fields list the allowed filter and update names; it is the entity
     * itself unless TableName.searchClass says otherwise.
     */
    protected Class searchType;
    protected String nameTable;
    protected String asName;
    /**
     * Select prefix built once; for asName "e" and table "Product" it is "SELECT e FROM Product e
     * ".
     */
    protected String fistQuery;
    protected String fistQueryCount;

    /**
     * The steps must run in this order: getSearchClass and getTableName both read this.type. The
     * entity class must carry TableName, or getAnnotation returns null and construction throws
     * NullPointerException.
     */
    public BaseDAO(String asName) {
        this.asName = asName;
        this.type = getType(0);
        this.searchType = getSearchClass();
        this.nameTable = getTableName();
        this.fistQuery = String.join(" ", "SELECT", asName, "FROM", nameTable, asName, " ");
        this.fistQueryCount = String.join(" ", "SELECT", "COUNT(", asName, ")", "FROM", nameTable, asName, " ");
    }

    private Class getSearchClass() {
        Class searchClass = this.type.getAnnotation(TableName.class).searchClass();
        // Object.class is the annotation's default, meaning no search class was given.
        if (!searchClass.equals(Object.class)){
            System.out.println(searchClass);
            return searchClass;
        }
            return this.type;
    }

    private String getTableName() {
        String name = this.type.getAnnotation(TableName.class).name();
        return name.isEmpty() ? this.type.getName() : name;
    }

    /**
     * A class is searched only if it carries TableName, Supperclass or SearchClass; otherwise the
     * result is empty. Each QueryField field contributes its non-blank name, or else its Java
     * field name. Recursion continues only while the next superclass is marked Supperclass, and
     * parent names are appended after the subclass's own.
     */
    public List<String> getQueryParamByClass(Class clazz) {
        List<String> list = new ArrayList<>();
        if (clazz.isAnnotationPresent(TableName.class) || clazz.isAnnotationPresent(Supperclass.class) || clazz.isAnnotationPresent(SearchClass.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(QueryField.class)) {
                    String nameQuery = field.getAnnotation(QueryField.class).name();
                    if (StringUtils.isNotBlank(nameQuery)) {
                        list.add(nameQuery);
                    } else {
                        list.add(field.getName());
                    }
                }
            }
            Class superClazz = clazz.getSuperclass();
            if (superClazz.isAnnotationPresent(Supperclass.class)) {
                List<String> parent = getQueryParamByClass(superClazz);
                if (parent.size() > 0)
                    list.addAll(parent);
            }
        }

        return list;
    }

    /**
     * Works only when the runtime class directly extends BaseDAO with a concrete type argument; a
     * raw BaseDAO instance has Object as its generic superclass, and the cast throws
     * ClassCastException.
     */
    private Class<E> getType(int index) {
        return (Class<E>) ((ParameterizedType) this.getClass().getGenericSuperclass())
                .getActualTypeArguments()[index];
    }

    @Override
    public ResponseBaseDAO createQuery(Map<String, Object> queryParams, Pageable pageable) {
        // Clauses are appended in this order: join, where, order by, then sort. Sort is added only
        // when a Pageable is given, and it lands after the order by clause.
        String sql = this.fistQuery;
        Map<String, Object> values = new HashMap<>();
        sql += createJoinQuery(queryParams, values);
        sql += createWhereQuery(queryParams, values);
        sql += createOrderQuery(queryParams);
        if (pageable != null)
            sql += createSortQuery(queryParams, values);
        return new ResponseBaseDAO(sql, values);
    }

    @Override
    public ResponseBaseDAO createQuery(Map<String, Object> queryParams) {
        return createQuery(queryParams, null);
    }

    @Override
    public ResponseBaseDAO createQueryCount(Map<String, Object> queryParams) {
        // Unlike createQuery, no order clause is added, since a count does not need one.
        String sql = this.fistQueryCount;
        Map<String, Object> values = new HashMap<>();
        sql += createJoinQuery(queryParams, values);
        sql += createWhereQuery(queryParams, values);
        return new ResponseBaseDAO(sql, values);
    }

    @Override
    public String createSortQuery(Map<String, Object> queryParams, Map<String, Object> values) {
        return " ";
    }

    @Override
    public String createJoinQuery(Map<String, Object> queryParams, Map<String, Object> values) {
        return " ";
    }

    @Override
    public String createWhereQuery(Map<String, Object> queryParams, Map<String, Object> values) {
        // Starting with "1 = 1" lets every condition begin with "and", and with no matches the
        // clause filters nothing.
        StringBuilder sql = new StringBuilder(" where 1 = 1 ");

        List<String> queryByClass = getQueryParamByClass(searchType);
        queryByClass.forEach(item -> {
            if (queryParams.containsKey(item)) {
                // Dots are stripped because a parameter name cannot contain them. For example,
                // item "user.id" becomes " and e.user.id = :userid", with the value stored under
                // "userid". Keys in queryParams that are not listed for the search class are
                // ignored.
                String paramName = item.replace(".", "");
                sql.append(" and " + asName + "." + item + " = :" + paramName);
                values.put(paramName, queryParams.get(item));
            }
        });
        return sql.toString();
    }

    /**
     * Null field values are skipped so that unset fields add no filter. A parent's entries are put
     * after the subclass's, so a same-named parent entry replaces the subclass one.
     */
    private Map<String, Object> converEntityToMapQuery(Object e, Class clazz) throws IllegalAccessException {
        Map<String, Object> queryParams = new HashMap<>();
        if (clazz.isAnnotationPresent(TableName.class) || clazz.isAnnotationPresent(Supperclass.class) || clazz.isAnnotationPresent(SearchClass.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(QueryField.class)) {
                    String nameQuery = field.getAnnotation(QueryField.class).name();
                    if (StringUtils.isBlank(nameQuery)) {
                        nameQuery = field.getName();
                    }
                    field.setAccessible(true);
                    if (field.get(e) != null) {
                        queryParams.put(nameQuery, field.get(e));
                    }
                }
            }
            Class superClazz = clazz.getSuperclass();
            if (superClazz.isAnnotationPresent(Supperclass.class)) {
                Map<String, Object> parent = converEntityToMapQuery(e, superClazz);
                if (parent.size() > 0)
                    queryParams.putAll(parent);
            }
        }

        return queryParams;
    }

    @Override
    public Map<String, Object> converEntityToMapQuery(Object e) {
        try {
            return converEntityToMapQuery(e, this.searchType);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            return new HashMap<>();
        }
    }

    @Override
    public ResponseBaseDAO createQuery(Object e) {
        return createQuery(converEntityToMapQuery(e));
    }

    @Override
    public ResponseBaseDAO createQueryCount(Object e) {
        Map<String, Object> queryParams = converEntityToMapQuery(e);
        return createQueryCount(queryParams);
    }

    /**
     * When includeNulls is true, null fields are kept so the update writes them as null. An
     * ancestor's id field replaces one found in the subclass.
     */
    private UpdateModel converEntitytoMapUpdate(Object e, Class clazz, boolean includeNulls) throws IllegalAccessException {
        Map<String, Object> map = new HashMap<>();
        String keyId = null;
        if (clazz.isAnnotationPresent(TableName.class) || clazz.isAnnotationPresent(Supperclass.class)|| clazz.isAnnotationPresent(SearchClass.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(QueryField.class)) {
                    String nameQuery = field.getAnnotation(QueryField.class).name();
                    boolean isId = field.getAnnotation(QueryField.class).id();
                    if (StringUtils.isBlank(nameQuery)) {
                        nameQuery = field.getName();
                    }
                    field.setAccessible(true);
                    // If one class marks several id fields, the last one in declared-field order
                    // wins.
                    if (isId) keyId = nameQuery;
                    if (includeNulls) {
                        map.put(nameQuery, field.get(e));
                    } else if (field.get(e) != null) {
                        map.put(nameQuery, field.get(e));
                    }
                }
            }
            Class superClazz = clazz.getSuperclass();
            if (superClazz.isAnnotationPresent(Supperclass.class)) {
                UpdateModel parent = converEntitytoMapUpdate(e, superClazz, includeNulls);
                if (parent.getKeyId() != null) keyId = parent.getKeyId();
                map.putAll(parent.getValue());
            }
        }

        return new UpdateModel(keyId, map);
    }

    @Override
    public ResponseBaseDAO createUpdate(Map<String, Object> updateParams, String keyId) {
        // Without a known key field the where clause has no condition and would update every row.
        if (!getQueryParamByClass(searchType).contains(keyId))
            throw new IllegalArgumentException("No key field to update by: " + keyId);
        // With asName "e", table "Product", params {id=5, name="x"} and key "id", the result is
        // "update Product e set  e.name = :name  where 1 = 1  and e.id = :id".
        String sql = "update " + nameTable + " " + asName + " set ";
        Map<String, Object> values = new HashMap<>();
        Map<String, Object> mapId = new HashMap<>();
        // The key is moved out of updateParams, which changes the caller's map, so that the set
        // clause never assigns it and only the where clause uses it.
        mapId.put(keyId, updateParams.get(keyId));
        updateParams.remove(keyId);

        sql += createSetUpdate(updateParams, values);
        sql += createWhereUpdate(mapId, values);
        return new ResponseBaseDAO(sql, values);
    }

    /**
     * This builds the same conditions as createWhereQuery but is used only with the single-entry
     * key map.
     */
    private String createWhereUpdate(Map<String, Object> queryParams, Map<String, Object> values) {
        StringBuilder sql = new StringBuilder(" where 1 = 1 ");
        List<String> queryByClass = getQueryParamByClass(searchType);
        queryByClass.forEach(item -> {
            if (queryParams.containsKey(item)) {
                String paramName = item.replace(".", "");
                sql.append(" and " + asName + "." + item + " = :" + paramName);
                values.put(paramName, queryParams.get(item));
            }
        });
        return sql.toString();
    }

    private String createSetUpdate(Map<String, Object> updateParams, Map<String, Object> values) {
        StringBuilder sql = new StringBuilder();
        // Set and where parameters share one values map; they cannot collide because the key was
        // removed from updateParams first.
        List<String> queryByClass = getQueryParamByClass(searchType);
        queryByClass.forEach(item -> {
            if (updateParams.containsKey(item)) {
                String paramName = item.replace(".", "");
                sql.append(" " + asName + "." + item + " = :" + paramName).append(" ,");
                values.put(paramName, updateParams.get(item));
            }
        });
        // Each assignment ends in " ,", so only the final comma is removed here.
        if (sql.length() > 0 && (sql.charAt(sql.length() - 1) == ',')) {
            sql.deleteCharAt(sql.length() - 1);
        }
        return sql.toString();
    }

    @Override
    public ResponseBaseDAO createUpdate(Object e) {
        // If reflection fails, the empty fallback model is passed on, and createUpdate then
        // rejects its key.
        UpdateModel updateModel = new UpdateModel();
        try {
            updateModel = converEntitytoMapUpdate(e, this.searchType, false);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return createUpdate(updateModel.getValue(), updateModel.getKeyId());
    }

    @Override
    public ResponseBaseDAO createUpdateFull(Object e) {
        UpdateModel updateModel = new UpdateModel();
        try {
            // Passing true keeps null fields, so they are assigned null, unlike in createUpdate.
            updateModel = converEntitytoMapUpdate(e, this.searchType, true);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return createUpdate(updateModel.getValue(), updateModel.getKeyId());
    }

    @Override
    public String createOrderQuery(Map<String, Object> queryParams) {
        String sql = " order by ";
        // "sort" must map to a List of strings such as "name" or "name,desc"; any other value type
        // throws ClassCastException.
        if (queryParams.containsKey("sort")) {
            List<String> orderByList = (List<String>) queryParams.get("sort");
            for (String item : orderByList) {
                // only a plain field path with an optional direction may go into the query
                if (item != null && item.matches("[A-Za-z0-9_.]+(\\s*,\\s*(?i:asc|desc))?")) {
                    // For ["name,desc", "price"] the loop builds " order by  e.name desc,
                    // e.price, ", and the cut at the last comma leaves " order by  e.name desc,
                    // e.price".
                    sql += " " + asName + "." + item.replace(",", " ") + ", ";
                }
            }

            if (sql.contains(",")) {
                sql = sql.substring(0, sql.lastIndexOf(","));
            } else {
                // If no item was valid the string has no comma, so ordering falls back to id
                // descending, just as when no sort key is given.
                sql = sql + " " + asName + ".id desc ";
            }
        } else {
            sql = sql + " " + asName + ".id desc ";
        }
        return sql;
    }
}
