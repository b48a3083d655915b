package com.ibm.xmi.job;

import com.ibm.xmi.framework.AdapterFactoryRegister;
import com.ibm.xmi.framework.Namespace;
import com.ibm.xmi.framework.XMIFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXParseException;

/**
 * All state is static, so each read or write replaces what the previous call left in topList2,
 * JobWriterAdapter.labelMap and JobFieldWriter.topLevelObjects.
 */
public class Job {
    /**
     * Any value of the "debug" system property turns this on. It only adds stack traces to err()
     * messages.
     */
    static boolean debug = (System.getProperty("debug") != null);

    static final String BRACKETS = "[]";
    static final String JavaLang = "java.lang";

    /**
     * Set by addStats(Collection) on each read. printStats uses it to flag top-level objects with
     * [top].
     */
    static ArrayList topList;
    /**
     * Replaced by a new empty list at the start of every read, write and printStats.
     */
    static ArrayList topList2;

    // JOB namespace:
    static final Namespace jobNamespace =
        new Namespace("job", "http://xmi-tools.example/xmi/job");

    // [mapping of labels <-> objects]
    static HashMap labelObjMap = new HashMap();
    /**
     * Inverse of labelObjMap, and addStats(Class, Object, String, String) updates both together.
     * If two objects share a label, labelObjMap keeps the later one while objLabelMap keeps both.
     * Keyed by identity: a String or boxed value is put here before its value is set, and hashing
     * it then would fix a String's hash code at that of "".
     */
    static Map objLabelMap = new IdentityHashMap();

    // [mapping of UUID strings <-> objects]
    static HashMap uuidObjMap = new HashMap();
    /**
     * Inverse of uuidObjMap, kept in step the same way and keyed by identity too, with the same
     * outcome for duplicates.
     */
    static Map objUuidMap = new IdentityHashMap();

    // statistics:
    static HashMap classObjMap = new HashMap();
    // end of statistics

    private static void doneMsg (int cnt, char direction, Object data) {
        // A file name is shown as given, while a stream is only described by the direction.
        String str = ((data instanceof String)? (String) data :
                                                (direction == 'W')? 
                                                                  "an OutputStream":
                                                                  "an InputStream");
        System.out.println("--> " + cnt + " object" + (cnt == 1? "": "s") +
                           (direction == 'W'?


                            // Operation performed: WRITE (or READ):            
                            " saved into ":
                            " loaded from ") +
                           str);
    }

    /**
     * Prints a message and returns null when the argument is null or empty, or when loading fails.
     */
    public static Collection readObjects (String xmiFileName) {
        return readObjectsImpl(xmiFileName);
    }

    public static Collection readObjects (InputStream xmiInStream) {
        return readObjectsImpl(xmiInStream);
    }

    /**
     * Like the other writeObjects overloads, this returns null on bad arguments or on any failure.
     */
    public static Collection writeObjects (List objList, String xmiFileName) {
        return writeObjectsImpl (objList, xmiFileName, false, null);
    }

    /**
     * Arrays.asList gives a fixed-size list, so extractLabelsAndUuids copies it before removing
     * label and UUID strings.
     */
    public static Collection writeObjects (Object [] objArray, String xmiFileName) {
        return writeObjectsImpl (Arrays.asList(objArray), xmiFileName, false, null);
    }

    public static Collection writeObjects (List objList, OutputStream xmiOutStream) {
        return writeObjectsImpl (objList, xmiOutStream, false, null);
    }

    public static Collection writeObjects (Object [] objArray, OutputStream xmiOutStream) {
        return writeObjectsImpl (Arrays.asList(objArray), xmiOutStream, false, null);
    }

    // 3 parm "write" methods, taking a map of labels/uuids to objects:
    public static Collection writeObjects (List objList, String xmiFileName, HashMap map) {
        return writeObjectsImpl (objList, xmiFileName, true, map);
    }

    public static Collection writeObjects (Object [] objArray, String xmiFileName, HashMap map) {
        return writeObjectsImpl (Arrays.asList(objArray), xmiFileName, true, map);
    }

    public static Collection writeObjects (List objList, OutputStream xmiOutStream, HashMap map) {
        return writeObjectsImpl (objList, xmiOutStream, true, map);
    }

    public static Collection writeObjects (Object [] objArray, OutputStream xmiOutStream, HashMap map) {
        return  writeObjectsImpl (Arrays.asList(objArray), xmiOutStream, true, map);
    }

    // common (private) method to read objects:
    private static Collection readObjectsImpl (Object xmiData) {
        // Checked before the adapter factory is registered, so a bad argument causes no
        // registration.
        if (xmiData == null ||

            (xmiData instanceof String && ((String) xmiData).length() == 0))
            return err("readObjects() - argument is " +

                       ((xmiData == null)

                        ? "null" // (readObject (null) or (readObject (null, ...)

                        : "empty") // (readObject ("") or (readObject ("", ...))

                       + ";\n -- it must specify an input file or stream", null);

        // registration:
        AdapterFactoryRegister.registerAdapterFactory(new JobAdapterFactory());

        // Reset before loading. This list, not the loaded collection, is what the caller gets
        // back.
        topList2 = new ArrayList();

        // load
        try {
            XMIFile file =
                (xmiData instanceof String)?
                ( // filename
                    XMIFile.load ((String) xmiData, 1, false)
                ):
                ( // inputstream
                    XMIFile.load (null, (InputStream) xmiData, 1,
                            false)
                );

            // retrieve objects from xmi file
            Collection col = file.getObjects ();

            // col feeds topList, which printStats reads for the [top] marks.
            addStats (col);

            doneMsg(col.size(), 'R',
                    xmiData);

            return topList2;
        }
        catch (FileNotFoundException fe) {
            return err ("readObjects() - input file not found: " + xmiData, fe);
        }
        catch (MalformedURLException me) {
            return err ("readObjects() - invalid input argument", me);
        }

        catch (SAXParseException se) {
            return err ("readObjects() - error parsing input: " + se.getMessage(), se);
        }

        catch (Exception e) {
            // Unlike the handlers above, this prints the stack trace whether or not debug is set.
            e.printStackTrace ();
            return null;
        }

    } // end of readObjects ()    


    // common (private) method to write objects:
    private static Collection writeObjectsImpl (List objList, Object xmiData, boolean gotMap, HashMap map) {
        // An empty list is rejected the same way as a null one.
        if (objList == null || objList.isEmpty())
            return err("writeObjects() - first argument is " +
                       ((objList == null)? "null": "empty") +
                       ";\n -- it must specify an object list or array", null);

        if (xmiData == null ||

            (xmiData instanceof String && ((String) xmiData).length() == 0))
            return err("writeObjects() - second argument is " +

                       ((xmiData == null)

                        ? "null" // (writeObject (obj, null)

                        : "empty") // (writeObject (obj, "")

                       + ";\n -- it must specify an output file or stream", null);

        // registration:
        AdapterFactoryRegister.registerAdapterFactory(new JobAdapterFactory());

        // start-up
        try {

            // create file
            XMIFile file =
                (xmiData instanceof String)?
                (
                    /* filename:
                     * public XMIFile (String filename)
                     */
                    new XMIFile ((String) xmiData)
                )
                :
                (
                    /* outputstream:
                     * public XMIFile (OutputStream out, String doctypeName)
                     */
                    new XMIFile ((OutputStream) xmiData, " ")
                );

            // specify XMI version
            file.setXMIVersion ("2.0");

            // register namespace
            file.add (jobNamespace);

            // [extract/save labels & uuids]
            objList = extractLabelsAndUuids (objList, gotMap, map);
            // [set (static field) top-level objects]
            JobFieldWriter.topLevelObjects = objList;
            // write top-level objects
            topList2 = new ArrayList();
            // When no map is given, objList no longer holds the label and UUID strings.
            // JobFieldWriter.topLevelObjects already points to it before writing starts.
            Iterator iter = objList.iterator();
            file.write (iter, 28);

            // retrieve objects from xmi file
            Collection col = file.getObjects ();

            // The count is the size of topList2, which was reset just before writing. The
            // collection returned comes from file.getObjects().
            doneMsg(topList2.size(), 'W', xmiData);

            return col;
        }
        catch (Exception e) {
            // Any failure, including a bad file name or stream, ends here with a stack trace and
            // null.
            e.printStackTrace ();
            return null;
        }

    } // end of writeobjects ()    

    /**
     * Accepts two forms of input. With a map, each key is the handle for its value: "u:"/"U:" keys
     * are UUIDs and all others are labels, with "l:"/"L:" stripped. Without a map, each String in
     * the list sets a pending label or UUID for the next non-String element and is then removed.
     * For example, ["l:a", "u:x", obj, obj2] becomes [obj, obj2], where obj gets label "a" and
     * UUID "x" and obj2 gets neither.
     */
    private static List extractLabelsAndUuids (List list, boolean gotMap, HashMap map) {
        // Cleared on every call, even when map is null, so labels from an earlier write do not
        // carry over.
        JobWriterAdapter.labelMap.clear();

        if (gotMap) {
            // A null map means no handles at all, and the list is written as given.
            if (map == null) return list;

            Iterator iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String str = iter.next().toString();
                Object obj = map.get(str);
                if (!str.startsWith("u:") &&

                    !str.startsWith("U:")) {
                    if (str.startsWith("l:") ||

                        str.startsWith("L:"))
                        str = str.substring(2);
                    JobWriterAdapter.labelMap.put(obj, str);
                }
                else {
                    JobWriterAdapter.uuidMap.put(obj, str.substring(2));
                }
            }

            return list;
        } 
        
        else {

            String label = null;
            String uuid = null;
            // [user could use an immutable ArrayList]
            list = new ArrayList (list);
            Iterator iter = list.listIterator();

            while (iter.hasNext()) {
                Object obj = iter.next();
                // Every String element is taken as a label or UUID and is never written as an
                // object. A String with no prefix is a label.
                if (obj instanceof String) {
                    String str = (String) obj;
                    if (!str.startsWith("u:") &&

                        !str.startsWith("U:")) {
                        if (str.startsWith("l:") ||

                            str.startsWith("L:"))
                            str = str.substring(2);
                        // A second label before the next object replaces the first one, and the
                        // same holds for UUIDs.
                        label = str;
                    }
                    else {
                        uuid = str.substring(2);
                    }
                    // Always true in this branch, so every handle string is removed.
                    if (!gotMap)

                        // remove label or uuid from list
                        iter.remove();
                }
                else {
                    // new object added to list
                    if (uuid != null) {
                        // saving [obj, uuid] pair in map
                        JobWriterAdapter.uuidMap.put(obj, uuid);
                        // Pending values are cleared after each object, so a handle applies to one
                        // object only. Handles after the last object are dropped.
                        uuid = null;
                    }
                    if (label != null)

                        // saving [obj, label] pair in map
                        JobWriterAdapter.labelMap.put(obj, label);
                    label = null;
                }
            }

            return list;
        }

    } // end of extractLabelsAndUuids ()


    /**
     * Returns null so callers can write "return err(...)" and pass null on to their own caller.
     */
    private static Collection err (String text, Exception e) {
        System.err.println ("*** Job." + text);
        if (debug && e != null) e.printStackTrace();
        return null;
    }

    /**
     * Copied, so later changes to col do not show up in topList.
     */
    static void addStats (Collection col) {
        // [Collection converted into list]
        topList = new ArrayList (col);
    }

    /**
     * Groups obj under its class, so the same object passed twice is listed twice. The label and
     * UUID maps are updated only for non-null values.
     */
    static void addStats (Class cls, Object obj, String label, String uuid) {
        ArrayList list = (ArrayList) classObjMap.get (cls);
        if (list == null) list = new ArrayList ();
        list.add (obj);
        classObjMap.put (cls, list);
        if (label != null) {
            labelObjMap.put(label, obj);

            // maintain map inverse
            objLabelMap.put (obj, label);
        }
        if (uuid != null) {
            uuidObjMap.put(uuid, obj);

            // maintain map inverse
            objUuidMap.put (obj, uuid);
        }
    }

    /**
     * Returns an object given its label or UUID.
     *
     * @param  handle An object's label or UUID --as assigned when
     *  reading or writing-- prefixed or not with a "l:" or "L:" for
     *  labels, and "u:" or "U:" for UUIDs.
     *
     * @return The corresponding object, and null if an object
     *  with the specified "handle" could not be found.
     *
     */
    public static Object get (String handle) {
        // handle must not be null. An unprefixed handle is tried as a label first and then as a
        // UUID, so a label wins when both match.
        Object obj;

        if (handle.startsWith("l:") ||

            handle.startsWith("L:"))
            // label:
            obj = labelObjMap.get (handle.substring(2));

        else if (handle.startsWith("u:") ||

                 handle.startsWith("U:"))
            // UUID:
            obj = uuidObjMap.get (handle.substring(2));

        else {
            // no "label:" or no "UUID:" specified:
            obj = labelObjMap.get (handle);
            if (obj == null) obj = uuidObjMap.get (handle);
        }

        if (obj == null) {

            System.err.println("*** Job.get() - no object loaded with label or uuid handle: " +
                               handle);
            return null;

        }
        return obj;
    }

    /**
     * Array dimensions become "[]" suffixes, and "java.lang." is dropped only for classes directly
     * in java.lang. String[][] gives "String[][]" and int[] gives "int[]". java.lang.reflect.Field
     * stays whole, because its last dot is at 17, not 9.
     */
    static String typename (Class t) {
        String brackets = "";
        while (t.isArray()) {
            brackets += BRACKETS;
            t = t.getComponentType();
        }
        String name = t.getName() + brackets;
        int i = name.lastIndexOf('.');
        // JavaLang.length() is 9, the index of the dot after "java.lang".
        if (i == JavaLang.length() && name.substring(0, i).equals(JavaLang))

            // "java.lang." -> ""
            name = name.substring(i+1);
        return name;
    }

    /**
     * Prints, to System.out (the console), a detailed representation
     *  of the object graphs that have been loaded or saved via the
     *  read/write methods in this class. First, objects are grouped into
     *  arrays by type (class). For each object, its type, hash-code,
     *  (if it's a top-level object) flag, and (optional) label and/or uuid
     *  are listed. For objects of "primitive" types (String, Number,
     *  Boolean and Character) the object's value are also displayed. For (structural)
     *  objects or elements, each field (relation to other object(s) or
     *  reference), and the contained object(s) -for multi-valued features-,
     *  are then listed.
     *
     *  <p>A sample of this method's output follows:
     * 
     *  <pre>
     *  {@code
     *  ---> demo.Person
     *         #584634336 [top] [label=alice]
     *            name <String> : "Alice"
     *            friend <demo.Person> : #1161082381
     *            nicknames <java.util.List> : #2154
     *            lucky <int[]> : #1067938912
     *            tags <String[]> : #1637506559
     *  ---> java.util.ArrayList
     *         #2154
     *            [0] : #2123
     *  ---> String
     *         #2123 : "Al"
     *  ---> int[]
     *         #1067938912
     *            type : [I
     *            size : 3
     *            items : {3,7,11}
     *  ---> String[]
     *         #1637506559
     *            type : [Ljava.lang.String;
     *            size : 3
     *            [0] : "x"
     *            [2] : "z"
     * }
     * </pre>
     *
     *  @see  #readObjects(String)
     *  @see  #readObjects(InputStream)
     *  @see  #writeObjects(List,String)
     *  @see  #writeObjects(List,String,HashMap)
     *  @see  #writeObjects(List,OutputStream)
     *  @see  #writeObjects(List,OutputStream,HashMap)
     *  @see  #writeObjects(Object [],String)
     *  @see  #writeObjects(Object [],String,HashMap)
     *  @see  #writeObjects(Object [],OutputStream)
     *  @see  #writeObjects(Object[],OutputStream,HashMap)
     *
     */
    public static void printStats () {
        // Uses HashMap order, so classes come out in no fixed order. Objects within a class keep
        // the order in which addStats added them.
        Iterator iterc = classObjMap.keySet().iterator();

        // initialize display state
        JobFieldWriter.init();
        topList2 = new ArrayList();  // getFields adds to it: not to the list readObjects returned

        System.out.println("+------------------------+\n" + 
                           "|    class               |\n" +
                           "|       object id#       |\n" +
                           "|          field - value |\n" +
                           "+------------------------+");

        // catching stack overflow errors that we anticipate:
        try {
            while (iterc.hasNext()) {
                Class cls = ((Class) iterc.next());
                System.out.println("---> " + typename(cls));
     
                boolean isArray = cls.isArray();
     
                ArrayList list = (ArrayList) classObjMap.get (cls);
                Iterator itero = list.iterator();
     
                while (itero.hasNext()) {

                    Object obj = itero.next();
     
                    // table of elems/fields
                    String str = "        #" + obj.hashCode();
     
                    boolean noflds = true;
     
                    // Classes are compared by identity, so only exact classes match. Only direct
                    // subclasses of Number, such as Integer or Long, count as values below,
                    // together with Boolean and Character. A deeper subclass of Number gets a
                    // field listing instead.
                    if (cls == Class.class) {
                        str += (" : " + ((Class) obj).getName());
                    }
                    else if (cls == String.class) {
                        str += (" : \"" + obj.toString() + '"');
                    }
                    else if (cls.getSuperclass() == Number.class || // assuming last common ancestor
			   cls == Boolean.class ||
		       cls == Character.class) {

                        str += (" : " + obj.toString());
                    }
                    else {
                        // Only objects outside these value types get a field listing below.
                        noflds = false;
                    }
     
                    // Needs a prior read, since topList is set only by addStats(Collection).
                    if (topList.indexOf(obj) >= 0) str += " [top]";
     
                    String label;
                    if ((label = (String) objLabelMap.get(obj)) != null) {
                        str += " [label=" + label + ']';
                    }
                    String uuid;
                    if ((uuid = (String) objUuidMap.get(obj)) != null) {
                        str += " [uuid=" + uuid + ']';
                    }
     
                    System.out.println (str);
     
                    // Map entries print by their String key or value, null as null, and by hash code
                    // otherwise. Maps still get the field listing afterwards.
                    if (obj instanceof Map) {
     
                        for (Iterator iter = ((Map) obj).entrySet().iterator();
                             iter.hasNext();) {
     
                            Map.Entry entry = (Map.Entry) iter.next();
                            Object key = entry.getKey();
                            Object val = entry.getValue();
                            String name =
                                (key instanceof String)?
                                (String) key:
                                (key == null)? "null":
                                ("#" + key.hashCode());
      
                            String nm =
                                (val instanceof String)?
                                (String) val:
                                (val == null)? "null":
                                ("#" + val.hashCode());
     
                            System.out.println ("           " + name +
                                                " -> " + nm);
                        }
                    }
     
                    if (noflds) continue;
     
                    ArrayList fields = JobFieldWriter.getFields (obj);
                    Iterator iterf = fields.iterator();
     
                    while (iterf.hasNext()) {
                        JobFieldWriter fld = (JobFieldWriter) iterf.next();
                        String name = fld.getName();
                        // Fields named "entries-" are never printed.
                        if (name.equals("entries-")) continue;
     
                        // A "null--" entry holds, as a String, a count of null items or fields
                        // rather than a reference.
                        if (name.equals("null--")) {
                            System.out.println ("           <null " +
                                                (isArray? "item":
                                                          "field") +
                                                "s> : " +
                                                fld.getValue());
                            continue;
                        }
      
                        // member-access operator:
                        name = name.replace('-','$');
      
                        // notice conversion to string:
                        Object val = fld.getValue();

                        // An object array's "item" holds Items, each with its index and its String
                        // value or object ref, and a collection's "items" holds its members: one
                        // line each.
                        if (fld.getType() != 7 && (isArray || obj instanceof Collection)) {
                            Iterator iterv = ((Collection) val).iterator();
                            for (int k = 0; iterv.hasNext(); k++) {
                                Object v = iterv.next();
                                Item item = (v instanceof Item)? (Item) v: null;
                                System.out.println ("           [" + (item == null? k: item.index) +
                                                    "] : " +
                                                    (item == null? "#" + v.hashCode():
                                                     item.value != null? '"' + item.value + '"':
                                                     "#" + item.ref.hashCode()));
                            }
                            continue;
                        }

                        // A field's collection comes wrapped in a one-element list.
                        if (val instanceof Collection) val = ((Collection) val).iterator().next();
      
                        // Type 7 values print as they are and a String value "null" prints as
                        // null. Any other value prints as "#" plus its hash code, matching the ids
                        // printed above.
                        str =
                            (val == null)?
                            null:
                            fld.getType() == 7?
                            (String) val: // [leaving out quotes here]
                            val.equals("null")?
                            null:
                            ("#" + val.hashCode());
      
                        // For arrays, "items" holds all primitive elements separated by spaces, so
                        // "1 2 3" prints as {1,2,3}. Char arrays keep their spaces, since a space
                        // there can be an element.
                        if (isArray) {
                            if (name.equals("items")) {
        				   		
                                // replace with comma each space (if any) in str
                                // used as delimeter(s) (for multiple arrays)
                                if (cls.getComponentType() != char.class)
                                    str = str.replace(' ',',');
     
                                // add curlies (braces):
                                str = '{' + str + '}';
                            }
                        }
                        else {
                            // not an array: find type of constant or field:

                            String nm = name.replace("..", "$");  // a nested class, as JobFieldWriter names it
                            Class cs = cls;
      
                            // is it a static constant qualified by its class name?
                            int i = nm.lastIndexOf('.');
      
                            try {
                                // A dotted name is a class-qualified static constant: "a.b.C.X"
                                // loads class a.b.C and looks up X.
                                if (i >= 0) {
                                    cs = Class.forName(nm.substring(0,i));
                                    nm = nm.substring(i+1);
                                }
      
                                // getDeclaredField only sees fields declared on cs itself, not
                                // inherited ones.
                                Field field = cs.getDeclaredField(nm);
                                cs = field.getType();
                                if (cs == String.class &&

                                    str != null)

                                    // quotes:
                                    str = '"' + str + '"';
      
                                // print field/constant type:
                                name += (" <" + Job.typename(cs) + ">");
      
                            }
                            catch (Exception e) {
                                // On any lookup failure the stack trace is printed, and the line
                                // still goes out without the type.
                                e.printStackTrace();
                            }
      
                        }
                        System.out.println ("           " + name +
                                           " : " + str);
                    }

                }
     
            }
            
        } catch(StackOverflowError soe) {
            // Deeply nested graphs can overflow the stack. The listing stops there, and what was
            // already printed stays.
            System.err.println("*** Job.printStats() - Stack OVERFLOW error !!! " + soe.getMessage());
        }
     
    } // end of printStats()

}
