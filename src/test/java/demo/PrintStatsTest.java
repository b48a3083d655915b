/*
 * Reads a hand-written XMI document through Job.readObjects, then checks that Job.printStats lists
 * the arrays, collections and map entries that were read. Spaces are removed and the output is
 * split into lines, so each expected entry is matched as a whole line, in any order.
 */
package demo;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xmi.job.Job;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// Surefire gives each test class a JVM of its own, so this one has never written.
class PrintStatsTest {

    /**
     * Arrays appear as job:Array elements with a type and a size, holding either an items
     * attribute or indexed item children; indices with no item stay empty. Alice's extra is a
     * Person array whose index 1 refers to bob by an idref that comes before bob's element.
     */
    static final String XMI =
        "<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
        + " xmlns:job=\"http://xmi-tools.example/xmi/job\" xmlns:p1=\"Java:demo\""
        + " xmlns:p2=\"Java:java.util\" xmlns:p3=\"Java:java.lang\" xmlns:p4=\"Java:java.math\">"
        + "<p1:JobTest..Person xmi:id=\"_1\" name=\"Alice\" job:top=\"true\">"
        + "<nicknames xmi:type=\"p2:ArrayList\" xmi:id=\"_2\"><items xmi:type=\"p3:String\" xmi:id=\"_3\" value=\"Al\"/></nicknames>"
        + "<lucky xmi:type=\"job:Array\" xmi:id=\"_4\" type=\"[I\" size=\"3\" items=\"3 7 11\"/>"
        + "<tags xmi:type=\"job:Array\" xmi:id=\"_5\" type=\"[Ljava.lang.String;\" size=\"3\">"
        + "<item value=\"x\" index=\"0\"/><item value=\"z\" index=\"2\"/></tags>"
        + "<extra xmi:type=\"job:Array\" xmi:id=\"_6\" type=\"[Ldemo.JobTest$Person;\" size=\"2\">"
        + "<item index=\"1\"><ref xmi:idref=\"_7\"/></item></extra>"
        + "</p1:JobTest..Person>"
        + "<p1:JobTest..Person xmi:id=\"_7\" name=\"Bob\" job:top=\"true\">"
        + "<scores xmi:type=\"p2:HashMap\" xmi:id=\"_8\"><entries- xmi:type=\"job:Array\" xmi:id=\"_9\" type=\"[Ljava.lang.Object;\" size=\"4\">"
        + "<item value=\"v\" index=\"1\"/><item value=\"k\" index=\"2\"/></entries-></scores>"
        + "<extra xmi:type=\"p4:BigInteger\" xmi:id=\"_10\" value=\"12\"/>"
        + "</p1:JobTest..Person>"
        + "</xmi:XMI>";

    @Test
    void printStatsListsArraysAndCollectionsAfterARead() throws Exception {
        List read = (List) Job.readObjects(new ByteArrayInputStream(XMI.getBytes("UTF-8")));
        JobTest.Person alice = (JobTest.Person) read.get(0);
        String out = JobTest.printed(Job::printStats);
        // Checks that printStats printed no exception text.
        assertFalse(out.contains("Exception"), out);
        assertEquals(2, read.size());
        List lines = Arrays.asList(out.replace(" ", "").split("\\R"));
        // References are printed as # plus the hash code. The four-slot entries array holds null
        // and v at indices 0 and 1 and k and null at indices 2 and 3, which gives the two pairs
        // null->v and k->null.
        String[] wanted = {
            "nicknames<java.util.List>:#" + alice.nicknames.hashCode(),
            "[0]:#" + "Al".hashCode(),
            "type:[I", "size:3", "items:{3,7,11}",
            "[0]:\"x\"", "[2]:\"z\"",
            "[1]:#" + read.get(1).hashCode(),
            "null->v", "k->null",
        };
        for (int i = 0; i < wanted.length; i++) {
            assertTrue(lines.contains(wanted[i]), wanted[i] + " in\n" + out);
        }
    }
}
