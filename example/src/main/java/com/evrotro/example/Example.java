/*
 * Builds a filtered, sorted list query, a count query from the same filter map, and a partial
 * update from an entity, then prints each query text with its parameters. The entity's table name
 * is fixed as "User", and its id comes from an annotated superclass.
 */
package com.evrotro.example;

import com.evrotro.anotation.QueryField;
import com.evrotro.anotation.Supperclass;
import com.evrotro.anotation.TableName;
import com.evrotro.sql.BaseDAO;
import com.evrotro.sql.model.ResponseBaseDAO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a list query, a count query and a partial update with 002_evrotro's BaseDAO and prints
 * each query text with its parameter values.
 */
public class Example {

    @Supperclass
    public static class BaseEntity {
        @QueryField(id = true)
        private Long id;
    }

    @TableName(name = "User")
    public static class User extends BaseEntity {
        @QueryField
        private String name;
        @QueryField
        private Integer age;
        @QueryField(name = "dept.id")
        private Long deptId;
    }

    public static class UserDAO extends BaseDAO<User> {
        public UserDAO() {
            super("u");
        }
    }

    public static void main(String[] args) {
        UserDAO dao = new UserDAO();

        Map<String, Object> filter = new HashMap<>();
        filter.put("name", "Ann");
        // The key is the annotation's name, not the Java field name deptId.
        filter.put("dept.id", 7L);
        filter.put("sort", Arrays.asList("name, desc", "age"));
        print("list query", dao.createQuery(filter));
        print("count query", dao.createQueryCount(filter));

        User user = new User();
        ((BaseEntity) user).id = 42L;
        user.age = 31;
        // Only non-null fields other than the id are set, here age, with id 42 in the where
        // clause.
        print("partial update", dao.createUpdate(user));
    }

    private static void print(String title, ResponseBaseDAO response) {
        System.out.println(title + ": " + response.getSql());
        System.out.println("  values: " + response.getValues());
    }
}
