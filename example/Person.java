package example;

import java.util.ArrayList;
import java.util.List;

/**
 * A class of the example's own. The library reads it back through Class.forName, so it must be
 * compiled onto the classpath.
 */
public class Person {
    String name;
    int age;
    Person friend;
    List nicknames = new ArrayList();

    Person(String name, int age) {
        this.name = name;
        this.age = age;
    }
}
