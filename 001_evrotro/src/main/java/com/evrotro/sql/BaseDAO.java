/*
 * Builds query and update statement text, plus named-parameter maps, for an entity type E read
 * from the concrete subclass's generic superclass. Reflection over the QueryField fields of the
 * entity and its Supperclass-marked ancestors gives the allowed property names. Every where and
 * set clause uses only caller keys found in that list. Queries start from the SELECT prefix built
 * in the constructor and append join, where and order pieces into one shared values map; entity
 * overloads first turn the entity's non-null fields into that map. Updates move the id-marked
 * field into the where clause and set the rest.
 */
package com.evrotro.sql;

import com.evrotro.anotation.QueryField;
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
    /**
     * Entity class, and the root of every reflection scan for allowed property names.
     */
    protected Class<E> type;
    /**
     * Fully qualified class name, used as the entity name in query text, e.g. com.x.User.
     */
    protected String nameTable;
    /**
     * Alias given to the entity in every statement; each property reference is prefixed with it,
     * as in u.name.
     */
    protected String asName;
    protected String fistQuery;
    protected String fistQueryCount;

    /**
     * Subclasses must give a concrete type argument, e.g. class UserDAO extends BaseDAO<User>. A
     * direct new BaseDAO<User>("u") has no parameterized superclass, so getType throws
     * ClassCastException.
     */
    public BaseDAO(String asName) {
        this.asName = asName;
        // type must be set first, because getTableName reads it.
        type = getType(0);
        nameTable = getTableName();
        // With alias u and entity com.x.User this gives "SELECT u FROM com.x.User u  "; the
        // trailing spaces keep appended clauses apart.
        fistQuery = String.join(" ", "SELECT", asName, "FROM", nameTable, asName, " ");
        // Same shape for counting: "SELECT COUNT( u ) FROM com.x.User u  ".
        fistQueryCount = String.join(" ", "SELECT", "COUNT(", asName, ")", "FROM", nameTable, asName, " ");
    }

    private String getTableName() {
        return type.getName();
    }

    /**
     * Returns the class's own names before inherited ones, using name() when it is not blank and
     * the field name otherwise. A class with neither TableName nor Supperclass yields an empty
     * list. The list is rebuilt on every call and may hold a name twice if a child and an ancestor
     * both declare it.
     */
    public List<String> getQueryParamByClass(Class clazz) {
        List<String> list = new ArrayList<>();
        if (clazz.isAnnotationPresent(TableName.class) || clazz.isAnnotationPresent(Supperclass.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(QueryField.class)) {
                    String nameQuery = field.getAnnotation(QueryField.class).name();
                    if (StringUtils.isNotBlank(nameQuery))
                        list.add(nameQuery);
                    else {
                        list.add(field.getName());
                    }
                }
            }
            Class superClazz = clazz.getSuperclass();
            // Recursion climbs only while each ancestor is marked Supperclass; the first unmarked
            // class ends the chain, even if classes above it are marked.
            if (superClazz.isAnnotationPresent(Supperclass.class)) {
                List<String> parent = getQueryParamByClass(superClazz);
                if (parent.size() > 0) {
                    list.addAll(parent);
                }
            }
        }
        return list;
    }

    private Class<E> getType(int index) {
        // Takes the type argument of this object's direct generic superclass.
        return (Class<E>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[index];
    }

    @Override
    public ResponseBaseDAO createQuery(Map<String, Object> queryParams, Pageable pageable) {
        String sql = fistQuery;
        Map<String, Object> values = new HashMap<>();
        sql += createJoinQuery(queryParams, values);
        sql += createWhereQuery(queryParams, values);
        sql += createOrderQuery(queryParams);
        // The sort hook runs only when a pageable is given, though the pageable itself is not
        // passed to it.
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
        // Counting reuses join and where so the count matches createQuery's filters, but skips
        // ordering.
        String sql = fistQueryCount;
        Map<String, Object> values = new HashMap<>();
        sql += createJoinQuery(queryParams, values);
        sql += createWhereQuery(queryParams, values);
        return new ResponseBaseDAO(sql, values);
    }

    /**
     * Hook for subclasses; the single space keeps concatenated clauses separated.
     */
    @Override
    public String createSortQuery(Map<String, Object> queryParams, Map<String, Object> values) {
        return " ";
    }

    /**
     * Hook for subclasses to add joins, which may also put parameters into values.
     */
    @Override
    public String createJoinQuery(Map<String, Object> queryParams, Map<String, Object> values) {
        return " ";
    }

    @Override
    public String createWhereQuery(Map<String, Object> queryParams, Map<String, Object> values) {
        // "1 = 1" lets every condition start with " and ", including the first.
        StringBuilder sql = new StringBuilder(" where 1 = 1 ");
        List<String> queryByClass = getQueryParamByClass(type);
        // Only keys matching an allowed name become conditions, so extra keys such as "sort" are
        // ignored. Example: allowed [status], params {status=1, sort=[...]} and alias u give "
        // where 1 = 1  and u.status = :status" with values {status=1}.
        queryByClass.forEach(item -> {
            if (queryParams.containsKey(item)) {
                //strip dots so the name can be used as a parameter name, e.g. a.b to ab
                String paramName = item.replace(".", "");
                sql.append(" and " + asName + "." + item + " = :" + paramName);
                // A key present with a null value still adds a condition and is bound to null.
                values.put(paramName, queryParams.get(item));
            }
        });
        return sql.toString();
    }

    /**
     * Walks the same class chain as getQueryParamByClass, reading each field's value from e.
     */
    private Map<String, Object> converEntityToMapQuery(E e, Class clazz) throws IllegalAccessException {
        Map<String, Object> queryParams = new HashMap<>();
        if (clazz.isAnnotationPresent(TableName.class) || clazz.isAnnotationPresent(Supperclass.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(QueryField.class)) {
                    String nameQuery = field.getAnnotation(QueryField.class).name();
                    if (StringUtils.isBlank(nameQuery))
                        nameQuery = field.getName();
                    field.setAccessible(true);
                    // Null fields are left out so they add no condition; only the fields that are
                    // set act as filters.
                    if (field.get(e) != null) {
                        queryParams.put(nameQuery, field.get(e));
                    }
                }
            }
            Class superClazz = clazz.getSuperclass();
            if (superClazz.isAnnotationPresent(Supperclass.class)) {
                Map<String, Object> parent = converEntityToMapQuery(e, superClazz);
                if (parent.size() > 0) {
                    // putAll lets an ancestor's value replace a child's value stored under the
                    // same name.
                    queryParams.putAll(parent);
                }
            }
        }
        return queryParams;
    }


    @Override
    public Map<String, Object> converEntityToMapQuery(E e) {
        // On IllegalAccessException the trace is printed and an empty map is returned, so the
        // query has no filters.
        try {
            return converEntityToMapQuery(e, type);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return new HashMap<>();
    }

    @Override
    public ResponseBaseDAO createQuery(E e) {
        // No pageable is passed, so the sort hook is skipped while ordering still applies.
        return createQuery(converEntityToMapQuery(e));
    }

    @Override
    public ResponseBaseDAO createQueryCount(E e) {
        Map<String, Object> queryParams = converEntityToMapQuery(e);
        return createQueryCount(queryParams);
    }

    /**
     * With includeNulls true, null fields are kept for a full update. keyId is the id-marked name,
     * and a parent's wins. It stays null if no field is marked.
     */
    private UpdateModel converEntitytoMapUpdate(E e, Class clazz, boolean includeNulls) throws IllegalAccessException {
        Map<String, Object> map = new HashMap<>();
        String keyId = null;
        if (clazz.isAnnotationPresent(TableName.class) || clazz.isAnnotationPresent(Supperclass.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(QueryField.class)) {
                    String nameQuery = field.getAnnotation(QueryField.class).name();
                    boolean isId = field.getAnnotation(QueryField.class).id();
                    if (StringUtils.isBlank(nameQuery))
                        nameQuery = field.getName();
                    field.setAccessible(true);
                    // If a class marks several fields as id, the last one in getDeclaredFields
                    // order wins.
                    if (isId) keyId = nameQuery;
                    if (includeNulls) {
                        // Null values are kept, so the set clause binds them and sets those
                        // properties to null.
                        map.put(nameQuery, field.get(e));
                    } else {
                        if (field.get(e) != null) {
                            map.put(nameQuery, field.get(e));
                        }
                    }
                }
            }
            Class superClazz = clazz.getSuperclass();
            if (superClazz.isAnnotationPresent(Supperclass.class)) {
                UpdateModel parent = converEntitytoMapUpdate(e, superClazz, includeNulls);
                if (parent.getKeyId() != null)
                    keyId = parent.getKeyId();
                // As with queries, an ancestor's values replace child values stored under the same
                // name.
                map.putAll(parent.getValue());
            }
        }
        return new UpdateModel(keyId, map);
    }

    @Override
    public ResponseBaseDAO createUpdate(Map<String, Object> updateParams, String keyId) {
        // Without a known key field the where clause has no condition and would update every row.
        if (!getQueryParamByClass(type).contains(keyId))
            throw new IllegalArgumentException("No key field to update by: " + keyId);
        String sql = "update " + nameTable + " " + asName + " set ";
        Map<String, Object> values = new HashMap<>();
        Map<String, Object> mapId = new HashMap<>();
        // Only the key goes into the where map, so the update targets rows matching that one
        // value.
        mapId.put(keyId, updateParams.get(keyId));
        // The caller's map is changed: the key is removed so it does not also appear in the set
        // clause.
        updateParams.remove(keyId);
        // Example with alias u: {id=5, name=x} and key id give "update com.x.User u set  u.name =
        // :name  where 1 = 1  and u.id = :id" with values {name=x, id=5}.
        sql += createSetUpdate(updateParams, values);
        sql += createWhereUpdate(mapId, values);
        return new ResponseBaseDAO(sql, values);
    }

    private String createWhereUpdate(Map<String, Object> queryParams, Map<String, Object> values) {
        // Same logic as createWhereQuery. It is called with only the key, which createUpdate has
        // checked is an allowed name, so the key condition is always present.
        StringBuilder sql = new StringBuilder(" where 1 = 1 ");
        List<String> queryByClass = getQueryParamByClass(type);
        queryByClass.forEach(item -> {
            if (queryParams.containsKey(item)) {
                //strip dots so the name can be used as a parameter name, e.g. a.b to ab
                String paramName = item.replace(".", "");
                sql.append(" and " + asName + "." + item + " = :" + paramName);
                values.put(paramName, queryParams.get(item));
            }
        });
        return sql.toString();
    }

    private String createSetUpdate(Map<String, Object> updateParams, Map<String, Object> values) {
        StringBuilder sql = new StringBuilder();
        List<String> queryByClass = getQueryParamByClass(type);
        queryByClass.forEach(item -> {
            // Each matching key adds " u.name = :name ,"; keys not in the allowed list are
            // dropped.
            if (updateParams.containsKey(item)) {
                //strip dots so the name can be used as a parameter name, e.g. a.b to ab
                String paramName = item.replace(".", "");
                sql.append(" " + asName + "." + item + " = :" + paramName).append(" ,");
                values.put(paramName, updateParams.get(item));
            }
        });
        // Drops the trailing comma. If no remaining key matches, the builder is empty and this
        // throws StringIndexOutOfBoundsException.
        sql.deleteCharAt(sql.length() - 1);
        return sql.toString();
    }


    @Override
    public ResponseBaseDAO createUpdate(E e) {
        // If reflection fails, this default model's key "" never matches an allowed name, so
        // createUpdate throws IllegalArgumentException.
        UpdateModel updateModel = new UpdateModel();
        try {
            // false sets only the non-null fields, giving a partial update.
            updateModel = converEntitytoMapUpdate(e, type, false);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return createUpdate(updateModel.getValue(), updateModel.getKeyId());
    }

    @Override
    public ResponseBaseDAO createUpdateFull(E e) {
        UpdateModel updateModel = new UpdateModel();
        try {
            updateModel = converEntitytoMapUpdate(e, type, true);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return createUpdate(updateModel.getValue(), updateModel.getKeyId());
    }

    @Override
    public String createOrderQuery(Map<String, Object> queryParams) {
        // "sort" must hold a List of String, each "property" or "property,direction". Example:
        // ["name,desc", "id"] with alias u gives " order by  u.name desc,  u.id". With no sort
        // key, or an empty list, it falls back to " u.id desc ", which needs an id property.
        String sql = " order by ";
        if (queryParams.containsKey("sort")) {
            List<String> orderByList = (List<String>) queryParams.get("sort");
            for (String item : orderByList) {
                sql += " " + asName + "." + toOrderItem(item) + ", ";
            }
            // A comma appears only if the list had an entry, since each entry adds ", "; the last
            // comma is cut off.
            if (sql.contains(","))
                sql = sql.substring(0, sql.lastIndexOf(","));
            else
                sql += " " + asName + ".id desc ";
        } else {
            sql += " " + asName + ".id desc ";
        }
        return sql;
    }

    private String toOrderItem(String item) {
        // "name , desc" splits into [name, desc]; "," gives an empty array and is rejected.
        String[] parts = item.trim().split("\\s*,\\s*");
        // Sort text is concatenated into the query rather than bound, so only identifier paths and
        // asc or desc pass; anything else throws IllegalArgumentException.
        if (parts.length == 0 || parts.length > 2 || !isPropertyPath(parts[0]))
            throw new IllegalArgumentException("Invalid sort property: " + item);
        if (parts.length == 2) {
            if (!"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1]))
                throw new IllegalArgumentException("Invalid sort direction: " + item);
            return parts[0] + " " + parts[1];
        }
        return parts[0];
    }

    private boolean isPropertyPath(String path) {
        // The -1 limit keeps empty pieces, so "a..b", ".a" and "a." fail; "u2.name" passes, and
        // "1a" fails on its first character.
        for (String part : path.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
                return false;
            for (int k = 1; k < part.length(); k++) {
                if (!Character.isJavaIdentifierPart(part.charAt(k)))
                    return false;
            }
        }
        return true;
    }

}
