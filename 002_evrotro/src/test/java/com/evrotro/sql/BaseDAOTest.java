/*
 * Tests the query text and parameter maps that BaseDAO builds for list, count and update queries
 * across three entity shapes. User inherits its id, Person sets a custom table name, and Account
 * takes its filters from a separate search class. Each test calls one build method with a filter
 * map, an entity or a search object. It then compares the exact SQL, spacing included, and the
 * values map. JoinDAO overrides the join and sort hooks to show where their output lands and that
 * the sort hook needs a Pageable.
 */
package com.evrotro.sql;

import com.evrotro.anotation.QueryField;
import com.evrotro.anotation.SearchClass;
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
         * The dot stays in the path and is dropped from the parameter, so a "dept.id" key is
         * expected as u.dept.id = :deptid.
         */
        @QueryField(name = "dept.id")
        Long deptId;
        String note;
    }

    /**
     * This name is expected to replace the class name in both select and update text.
     */
    @TableName(name = "people")
    public static class Person {
        @QueryField(id = true)
        Long id;
        @QueryField
        String name;
    }

    /**
     * The search class, not Account, supplies the query fields, so Account's own owner field is
     * expected to add no filter.
     */
    @TableName(searchClass = AccountSearch.class)
    public static class Account {
        @QueryField
        String owner;
    }

    @SearchClass
    public static class AccountSearch {
        /**
         * This id serves as Account's key, both for the default id-descending order and for the
         * update where clause.
         */
        @QueryField(id = true)
        Long id;
        @QueryField
        String login;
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
            // The value put here is expected in the returned map beside the filter values.
            values.put("role", "admin");
            return " join u.roles r ";
        }

        @Override
        public String createSortQuery(Map<String, Object> queryParams, Map<String, Object> values) {
            return " SORTED";
        }
    }

    static class PersonDAO extends BaseDAO<Person> {
        PersonDAO() {
            super("p");
        }
    }

    static class AccountDAO extends BaseDAO<Account> {
        AccountDAO() {
            super("a");
        }
    }

    private final UserDAO dao = new UserDAO();

    /**
     * Keys sit at even positions and values after them, so an odd count throws
     * ArrayIndexOutOfBoundsException. HashMap allows the null values that the update test
     * compares.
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
    public void sortListOrdersByValidEntriesAndSkipsOthers() {
        // "name, desc" becomes " u.name  desc" with two spaces, "name; drop" is dropped, and "age"
        // stays ascending, so two of the three entries survive.
        String sql = dao.createQuery(map("sort", Arrays.asList("name, desc", "name; drop", "age"))).getSql();
        assertTrue(sql, sql.endsWith(" order by  u.name  desc,  u.age"));
        // When no entry passes the check, the default id-descending order is used instead.
        sql = dao.createQuery(map("sort", Arrays.asList("name; drop", "name, sideways"))).getSql();
        assertTrue(sql, sql.endsWith(" order by  u.id desc "));
    }

    @Test
    public void sortHookRunsOnlyWithPageableAndJoinHookAddsTextAndValues() {
        JoinDAO join = new JoinDAO();
        ResponseBaseDAO r = join.createQuery(map("name", "Ann"));
        assertEquals("SELECT u FROM " + USER + " u   join u.roles r  where 1 = 1  and u.name = :name"
                + " order by  u.id desc ", r.getSql());
        assertEquals(map("name", "Ann", "role", "admin"), r.getValues());
        // With a Pageable the hook's text follows the default order clause; the call above, made
        // without one, adds nothing.
        assertTrue(join.createQuery(map("name", "Ann"), new Pageable()).getSql().endsWith(" u.id desc  SORTED"));
    }

    @Test
    public void countQueryFromMapAndFromEntityUsesSameFilters() {
        String expected = "SELECT COUNT( u ) FROM " + USER + " u    where 1 = 1  and u.name = :name";
        assertEquals(expected, dao.createQueryCount(map("name", "Ann")).getSql());
        // Null fields give no condition, so the entity yields the same text and values as the map.
        ResponseBaseDAO r = dao.createQueryCount(user(null, "Ann", null));
        assertEquals(expected, r.getSql());
        assertEquals(map("name", "Ann"), r.getValues());
    }

    @Test
    public void queryFromEntityUsesNonNullFieldsIncludingSupperclassOnes() {
        ResponseBaseDAO r = dao.createQuery(user(5L, "Ann", null));
        // Subclass fields are expected before the inherited id.
        assertEquals("SELECT u FROM " + USER + " u    where 1 = 1  and u.name = :name and u.id = :id"
                + " order by  u.id desc ", r.getSql());
        assertEquals(map("name", "Ann", "id", 5L), r.getValues());
    }

    @Test
    public void updatesSetFieldsAndKeepIdForWhere() {
        String update = "update " + USER + " u set ";
        // Null fields are not set, and the id moves to the where clause.
        ResponseBaseDAO partial = dao.createUpdate(user(5L, "Ann", null));
        assertEquals(update + " u.name = :name  where 1 = 1  and u.id = :id", partial.getSql());
        assertEquals(map("name", "Ann", "id", 5L), partial.getValues());

        // Every non-id query field is set, and nulls are bound as null.
        ResponseBaseDAO full = dao.createUpdateFull(user(5L, "Ann", null));
        assertEquals(update + " u.name = :name , u.age = :age , u.dept.id = :deptid  where 1 = 1  and u.id = :id",
                full.getSql());
        assertEquals(map("name", "Ann", "age", null, "deptid", null, "id", 5L), full.getValues());

        // The named key entry moves to the where clause; the rest become set items.
        ResponseBaseDAO fromMap = dao.createUpdate(map("id", 5L, "age", 30), "id");
        assertEquals(update + " u.age = :age  where 1 = 1  and u.id = :id", fromMap.getSql());
        assertEquals(map("age", 30, "id", 5L), fromMap.getValues());

        try {
            dao.createUpdate(map("name", "Ann"), null);
            fail("an update without a key field would change every row");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tableNameReplacesClassNameInQueryAndUpdate() {
        PersonDAO people = new PersonDAO();
        // The alias passed to the constructor, here p, prefixes every path.
        assertEquals("SELECT p FROM people p    where 1 = 1  and p.name = :name order by  p.id desc ",
                people.createQuery(map("name", "Ann")).getSql());
        assertEquals("update people p set  p.name = :name  where 1 = 1  and p.id = :id",
                people.createUpdate(map("id", 5L, "name", "Ann"), "id").getSql());
    }

    @Test
    public void searchClassFieldsDriveFiltersAndUpdates() {
        AccountDAO accounts = new AccountDAO();
        String account = Account.class.getName();
        // login exists only on AccountSearch, so it filters, while owner is skipped.
        ResponseBaseDAO r = accounts.createQuery(map("login", "ann", "owner", "x"));
        assertEquals("SELECT a FROM " + account + " a    where 1 = 1  and a.login = :login order by  a.id desc ",
                r.getSql());

        AccountSearch search = new AccountSearch();
        search.id = 3L;
        search.login = "ann";
        // A search object is read like an entity, with non-null fields giving conditions and login
        // placed before id.
        assertEquals(map("login", "ann", "id", 3L), accounts.createQuery(search).getValues());
        // The search object's id is expected as the update key and its other non-null fields as
        // set items.
        ResponseBaseDAO update = accounts.createUpdate(search);
        assertEquals("update " + account + " a set  a.login = :login  where 1 = 1  and a.id = :id", update.getSql());
        assertEquals(map("login", "ann", "id", 3L), update.getValues());
    }
}
