/*
 * Round-trips two people who refer to each other through Job.writeObjects and Job.readObjects, by
 * file path, by file: URL and by streams, and checks that every field kind comes back as written.
 * people builds a fresh pair for each test, assertPeople checks a read result against that pair,
 * and printed captures what Job prints so its messages can be matched. Job.get is checked right
 * after a read, since it looks up objects that Job has loaded. The last test feeds bad arguments
 * and inputs and expects a null result together with a printed message.
 */
package demo;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xmi.job.Job;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobTest {

    /**
     * Gives Person an inherited field, so the round trip must also carry fields declared in a
     * superclass.
     */
    static class Base {
        int baseId;
    }

    /**
     * Has one field of each kind to carry: several primitive types, a cycle through friend, a
     * List, a Map, a primitive array, an object array with a null element, an Object holding a
     * boxed Integer, and a Class.
     */
    static class Person extends Base {
        String name;
        int age;
        char initial;
        double height;
        boolean active;
        Person friend;
        List nicknames = new ArrayList();
        Map scores = new HashMap();
        int[] lucky;
        String[] tags;
        Object extra;
        Class kind;

        Person(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * JUnit makes a fresh directory for each test, so files written by one test never meet
     * another.
     */
    @TempDir
    File dir;

    // alice and bob point at each other; bob's initial stays '\0', a character XML cannot carry.
    static Person[] people() {
        Person alice = new Person("Alice", 30);
        // The name holds &, <, >, a quote, a tab and a newline, which must be escaped on writing
        // and come back unchanged.
        Person bob = new Person("Bob & <co> \"B\"\tb\nc", 4);
        alice.friend = bob;
        bob.friend = alice;
        alice.baseId = 7;
        alice.initial = 'A';
        alice.height = 1.5;
        alice.active = true;
        alice.nicknames.add("Al");
        alice.nicknames.add("Ally");
        alice.scores.put("math", Integer.valueOf(90));
        alice.scores.put("art", Integer.valueOf(1000));
        alice.lucky = new int[] {3, 7, 11};
        // The null in the middle checks that a missing element stays null at its index instead of
        // shifting z down.
        alice.tags = new String[] {"x", null, "z"};
        alice.extra = Integer.valueOf(1234);
        alice.kind = String.class;
        bob.scores.put("gym", Integer.valueOf(2));
        return new Person[] {alice, bob};
    }

    static void assertPeople(Object read) {
        // The read result must hold exactly the two top-level people, in the order they were
        // written.
        Iterator i = ((List) read).iterator();
        Person alice = (Person) i.next();
        Person bob = (Person) i.next();
        assertFalse(i.hasNext());
        // assertSame, not assertEquals: the cycle must come back as the same two objects, not as
        // copies.
        assertSame(bob, alice.friend);
        assertSame(alice, bob.friend);
        assertEquals("Alice", alice.name);
        assertEquals("Bob & <co> \"B\"\tb\nc", bob.name);
        assertEquals(30, alice.age);
        assertEquals(7, alice.baseId);
        assertEquals('A', alice.initial);
        // XMIFile.attribute drops any value holding a control character other than tab, newline or
        // carriage return, so bob's initial is never written and keeps its default.
        assertEquals('\0', bob.initial);
        assertEquals(1.5, alice.height);
        assertTrue(alice.active);
        assertEquals(Arrays.asList("Al", "Ally"), alice.nicknames);
        Map scores = new HashMap();
        scores.put("math", Integer.valueOf(90));
        scores.put("art", Integer.valueOf(1000));
        assertEquals(scores, alice.scores);
        assertEquals(Integer.valueOf(2), bob.scores.get("gym"));
        assertArrayEquals(new int[] {3, 7, 11}, alice.lucky);
        assertArrayEquals(new String[] {"x", null, "z"}, alice.tags);
        assertEquals(Integer.valueOf(1234), alice.extra);
        assertSame(String.class, alice.kind);
    }

    // Runs job with System.out and System.err caught, and gives back what they printed.
    static String printed(Runnable job) {
        // The original streams are kept so the finally block restores them even when job throws;
        // otherwise later tests would print into the buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes each println into bytes as soon as it is made.
        PrintStream caught = new PrintStream(bytes, true);
        System.setOut(caught);
        System.setErr(caught);
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    void roundTripThroughAFile() throws Exception {
        Person[] p = people();
        String file = new File(dir, "people.xmi").getPath();
        Object[] written = new Object[1], read = new Object[1];
        // "l:alice" and "u:U-1" give p[0] a label and a uuid, and the bare "bob" is a handle for
        // p[1]. The lambda stores into an array because it may only capture effectively final
        // locals.
        String out = printed(() -> written[0] = Job.writeObjects(new Object[] {"l:alice", "u:U-1", p[0], "bob", p[1]}, file));
        // The number of saved objects is matched with \d+ rather than fixed.
        assertTrue(out.matches("--> \\d+ objects saved into " + file + "\\s*"), out);
        // The result lists only the written objects, without the handle strings.
        assertEquals(Arrays.asList(p[0], p[1]), written[0]);
        String xmi = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
        assertTrue(xmi.contains("xmi:version=\"2.0\""), xmi);
        // The label comes before the uuid because writeObject appends them in that order.
        assertTrue(xmi.contains("xmi:label=\"alice\" xmi:uuid=\"U-1\""), xmi);

        out = printed(() -> read[0] = Job.readObjects(file));
        assertEquals("--> 2 objects loaded from " + file, out.trim());
        assertPeople(read[0]);

        // A second read leaves the arrays of the first alone.
        Person alice = (Person) ((List) read[0]).get(0);
        alice.tags[0] = "changed";
        printed(() -> Job.readObjects(file));
        assertEquals("changed", alice.tags[0]);
    }

    @Test
    void roundTripThroughStreamsWithAMapOfHandles() {
        Person[] p = people();
        HashMap handles = new HashMap();
        handles.put("l:alice", p[0]);
        // The map uses an upper-case U, yet Job.get is asked with a lower-case u and must still
        // find bob.
        handles.put("U:U-2", p[1]);
        // A handle may name a plain String; the string read back is compared with "Al" by hash
        // code.
        handles.put("l:al", "Al");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String out = printed(() -> Job.writeObjects(p, bytes, handles));
        assertTrue(out.startsWith("--> ") && out.trim().endsWith("objects saved into an OutputStream"), out);

        Object[] read = new Object[1];
        out = printed(() -> read[0] = Job.readObjects(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("--> 2 objects loaded from an InputStream", out.trim());
        assertPeople(read[0]);
        assertSame(((List) read[0]).get(1), Job.get("u:U-2"));
        assertEquals("Al".hashCode(), Job.get("al").hashCode());
    }

    @Test
    void getFindsReadObjectsByHandle() {
        Person[] p = people();
        String file = new File(dir, "handles.xmi").getAbsolutePath();
        Object[] read = new Object[1];
        printed(() -> {
            Job.writeObjects(new Object[] {"l:alice", "u:U-1", p[0], "bob", p[1]}, file);
            // The same file is read through a file: URL instead of a plain path.
            read[0] = Job.readObjects("file:" + file);
        });
        Object alice = ((List) read[0]).get(0);
        // The bare label, the l: form and the u: form must all give back the same read object.
        assertSame(alice, Job.get("alice"));
        assertSame(alice, Job.get("l:alice"));
        assertSame(alice, Job.get("u:U-1"));
        assertSame(((List) read[0]).get(1), Job.get("bob"));
        String out = printed(() -> assertNull(Job.get("nobody")));
        // An unknown handle gives null and prints this message instead of throwing.
        assertEquals("*** Job.get() - no object loaded with label or uuid handle: nobody", out.trim());
    }

    @Test
    void badArgumentsAndInputsAreReported() throws Exception {
        File bad = new File(dir, "bad.xmi");
        // The inner element is never closed, so parsing fails.
        Files.write(bad.toPath(), "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\"><a>".getBytes("UTF-8"));
        String file = new File(dir, "out.xmi").getPath();
        // Each case pairs the start of the expected message with a call that must return null.
        Object[][] cases = {
            {"*** Job.writeObjects() - first argument is null", (Runnable) () -> assertNull(Job.writeObjects((List) null, file))},
            {"*** Job.writeObjects() - first argument is empty", (Runnable) () -> assertNull(Job.writeObjects(new Object[0], file))},
            {"*** Job.writeObjects() - second argument is null", (Runnable) () -> assertNull(Job.writeObjects(people(), (String) null))},
            {"*** Job.writeObjects() - second argument is empty", (Runnable) () -> assertNull(Job.writeObjects(people(), ""))},
            {"*** Job.readObjects() - argument is null", (Runnable) () -> assertNull(Job.readObjects((String) null))},
            {"*** Job.readObjects() - argument is empty", (Runnable) () -> assertNull(Job.readObjects(""))},
            {"*** Job.readObjects() - input file not found: " + dir + "/none.xmi", (Runnable) () -> assertNull(Job.readObjects(dir + "/none.xmi"))},
            {"*** Job.readObjects() - error parsing input: ", (Runnable) () -> assertNull(Job.readObjects(bad.getPath()))},
            {"*** Job.readObjects() - invalid input argument", (Runnable) () -> assertNull(Job.readObjects("nosuch:" + bad))},
        };
        for (int i = 0; i < cases.length; i++) {
            // Messages are matched by prefix, since the parse error continues with the parser's
            // own text.
            String out = printed((Runnable) cases[i][1]);
            assertTrue(out.startsWith((String) cases[i][0]), out);
        }
    }
}
