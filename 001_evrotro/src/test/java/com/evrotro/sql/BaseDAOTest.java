/*
 * Tests the query text and parameter maps that BaseDAO builds for list, count and update queries,
 * using a small entity pair and two DAO subclasses. Each test passes a filter map or an entity to
 * one build method. It then compares the exact SQL, spacing included, and the values map of the
 * returned ResponseBaseDAO. JoinDAO overrides the join and sort hooks to show where their output
 * lands.
 */
package com.evrotro.sql;

import com.evrotro.anotation.QueryField;
import com.evrotro.anotation.Supperclass;
import com.evrotro.anotation.TableName;
import com.evrotro.domain.Pageable;
import com.evrotro.sql.model.ResponseBaseDAO;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BaseDAOTest {
    private static final String USER = User.class.getName();

    @Supperclass
    public static class Base {
        @QueryField(id = true)
        Long id;
    }

    @TableName
    public static class User extends Base {
        @QueryField
        String name;
        @QueryField
        Integer age;
        /**
         * The tests expect this path after the alias and the same text with its dot removed as the
         * parameter, so "dept.id" binds as :deptid.
         */
        @QueryField(name = "dept.id")
        Long deptId;
        String note;
    }

    static class UserDAO extends BaseDAO<User> {
        UserDAO() {
            super("u");
        }
    }

    static class JoinDAO extends BaseDAO<User> {
        JoinDAO() {
            super("u");
        }

        @Override
        public String createJoinQuery(Map<String, Object> queryParams, Map<String, Object> values) {
            // Values put here are expected in the returned map next to the filter values.
            values.put("role", "admin");
            return " join u.roles r ";
        }

        @Override
        public String createSortQuery(Map<String, Object> queryParams, Map<String, Object> values) {
            return " SORTED";
        }
    }

    private final UserDAO dao = new UserDAO();

    /**
     * Even positions become keys and the following odd ones their values, so an odd count ends in
     * ArrayIndexOutOfBoundsException. A HashMap accepts the null values that the update test
     * needs.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static User user(Long id, String name, Integer age) {
        User user = new User();
        user.id = id;
        user.name = name;
        user.age = age;
        return user;
    }

    @Test
    public void listQueryFiltersByQueryFieldsAndOrdersByIdDesc() {
        ResponseBaseDAO r = dao.createQuery(map("name", "Ann", "dept.id", 7L, "note", "x"));
        assertEquals("SELECT u FROM " + USER + " u    where 1 = 1  and u.name = :name and u.dept.id = :deptid"
                + " order by  u.id desc ", r.getSql());
        assertEquals(map("name", "Ann", "deptid", 7L), r.getValues());
    }

    @Test
    public void sortListOrdersByItsEntriesAndRejectsOtherText() {
        // "name, desc" is expected as " u.name desc" and a bare "age" as ascending, joined by a
        // comma in list order.
        String sql = dao.createQuery(map("sort", Arrays.asList("name, desc", "age"))).getSql();
        assertTrue(sql, sql.endsWith(" order by  u.name desc,  u.age"));
        // Any entry beyond a field name and an optional direction must throw rather than reach the
        // SQL.
        for (String bad : new String[]{"name; drop", "name, sideways"}) {
            try {
                dao.createQuery(map("sort", Arrays.asList(bad)));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void sortHookRunsOnlyWithPageableAndJoinHookAddsTextAndValues() {
        JoinDAO join = new JoinDAO();
        ResponseBaseDAO r = join.createQuery(map("name", "Ann"));
        assertEquals("SELECT u FROM " + USER + " u   join u.roles r  where 1 = 1  and u.name = :name"
                + " order by  u.id desc ", r.getSql());
        assertEquals(map("name", "Ann", "role", "admin"), r.getValues());
        // With a Pageable the hook's text follows the default order clause; without one it is
        // absent.
        assertTrue(join.createQuery(map("name", "Ann"), new Pageable()).getSql().endsWith(" u.id desc  SORTED"));
    }

    @Test
    public void countQueryFromMapAndFromEntityUsesSameFilters() {
        String expected = "SELECT COUNT( u ) FROM " + USER + " u    where 1 = 1  and u.name = :name";
        assertEquals(expected, dao.createQueryCount(map("name", "Ann")).getSql());
        // Null fields of the entity add no condition, so only name filters.
        ResponseBaseDAO r = dao.createQueryCount(user(null, "Ann", null));
        assertEquals(expected, r.getSql());
        assertEquals(map("name", "Ann"), r.getValues());
    }

    @Test
    public void queryFromEntityUsesNonNullFieldsIncludingSupperclassOnes() {
        ResponseBaseDAO r = dao.createQuery(user(5L, "Ann", null));
        // Subclass fields come before the inherited id in the condition order.
        assertEquals("SELECT u FROM " + USER + " u    where 1 = 1  and u.name = :name and u.id = :id"
                + " order by  u.id desc ", r.getSql());
        assertEquals(map("name", "Ann", "id", 5L), r.getValues());
    }

    @Test
    public void updatesSetFieldsAndKeepIdForWhere() {
        String update = "update " + USER + " u set ";
        // Null age and deptId are left out of the set clause, and the id goes to the where clause
        // rather than being set.
        ResponseBaseDAO partial = dao.createUpdate(user(5L, "Ann", null));
        assertEquals(update + " u.name = :name  where 1 = 1  and u.id = :id", partial.getSql());
        assertEquals(map("name", "Ann", "id", 5L), partial.getValues());

        // Every non-id query field is set, and nulls are bound as null values.
        ResponseBaseDAO full = dao.createUpdateFull(user(5L, "Ann", null));
        assertEquals(update + " u.name = :name , u.age = :age , u.dept.id = :deptid  where 1 = 1  and u.id = :id",
                full.getSql());
        assertEquals(map("name", "Ann", "age", null, "deptid", null, "id", 5L), full.getValues());

        // The key argument names the map entry that moves into the where clause.
        ResponseBaseDAO fromMap = dao.createUpdate(map("id", 5L, "age", 30), "id");
        assertEquals(update + " u.age = :age  where 1 = 1  and u.id = :id", fromMap.getSql());
        assertEquals(map("age", 30, "id", 5L), fromMap.getValues());

        try {
            dao.createUpdate(map("name", "Ann"), null);
            fail("an update without a key field would change every row");
        } catch (IllegalArgumentException expected) {
        }
    }
}
