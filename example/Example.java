package example;

import com.ibm.xmi.job.Job;

import java.util.Collection;

/**
 * Writes two people who know each other to the XMI file named on the command line, reads the
 * file back and shows what came back.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java example.Example FILE.xmi");
            System.exit(2);
        }
        Person alice = new Person("Alice", 30);
        Person bob = new Person("Bob", 4);
        alice.friend = bob;
        bob.friend = alice;
        alice.nicknames.add("Al");

        // Each String is a handle for the next object: "l:" a label, "u:" a UUID.
        if (Job.writeObjects(new Object[] {"l:alice", "u:U-1", alice, bob}, args[0]) == null) System.exit(1);

        Collection people = Job.readObjects(args[0]);
        if (people == null) System.exit(1);
        Person alice2 = (Person) people.iterator().next();
        System.out.println(alice2.name + " (" + alice2.age + ", " + alice2.nicknames + ") knows "
                           + alice2.friend.name + ", who knows " + alice2.friend.friend.name);
        System.out.println("Job.get(\"u:U-1\") gives her back: " + (Job.get("u:U-1") == alice2));

        Job.printStats();
    }
}
