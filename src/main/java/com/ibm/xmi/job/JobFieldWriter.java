package com.ibm.xmi.job;

import java.awt.RenderingHints;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

// represents one field of an object being written
class JobFieldWriter {

    static boolean debug = System.getProperty("debug") != null;
    static boolean saveNulls = false;
    static final String EMPTY = "";
    static final String TwoDots = "..";
    static Package utilPkg;
    static List topLevelObjects;
    private static HashMap objFieldMap;
    private static HashMap clsVisitMap;

    private String name;
    private int type;
    private Object value;
    private Object owner;
    private Object definer;

    JobFieldWriter(String n, int t, Object v, Object o) {
        name = n;
        type = t;
        value = v;
        owner = o;
    }
    JobFieldWriter(String n, int t, Object v, Object o, Object d) {
        name = n;
        type = t;
        value = v;
        owner = o;
        definer = d;
    }

    String getName() { return name; }
    int getType() { return type; }
    Object getValue() { return value; }
    Object getOwner() { return owner; }
    Object getDefiner() { return definer; }

    static void init() {
        objFieldMap = new HashMap();
        clsVisitMap = new HashMap();
    }

    // getFields() - create a JobFieldWriter object for each field of this object
    // NOTE: all top-level array/collection members belong to that array/collection
    // whereas all indirect references (when obj is regular object) belong to the object.
    static ArrayList getFields(Object obj) {
        // Every object passed in except an Item is recorded in Job.topList2.
        if (!(obj instanceof Item)) Job.topList2.add(obj);
        ArrayList list = new ArrayList();
        StringBuffer nullList = new StringBuffer();     // track all null values
        Class clsLeaf = obj.getClass();
        if (debug) System.out.print(">>> GETfld - cls="+clsLeaf.getName()+", obj#="+obj.hashCode());

        // for Map, store keys and values as one flat array
        if (obj instanceof Map) {
            Set entries = ((Map) obj).entrySet();
            Iterator iter = entries.iterator();
            int k = 0;
            // Map entries are flattened with each key at an even index and its value right after
            // it, so 3 entries give a 6-slot array. An empty map still adds an empty "entries-"
            // field.
            Object sa[] = new Object[2*entries.size()];
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();      // put key & value into array
                sa[k++] = entry.getKey();
                sa[k++] = entry.getValue();
            }
            list.add(new JobFieldWriter("entries-", 2, sa, null));
        }

        // A Map is not a Collection, so it also falls through to processFields, which skips the
        // java.util internals already covered by "entries-".
        if (obj instanceof Collection) processCollection(clsLeaf, obj, list, nullList);
        else if (clsLeaf.isArray())    processArray(clsLeaf, obj, list, nullList);
        else if (obj instanceof Number
            || clsLeaf == Boolean.class || clsLeaf == Character.class
            || clsLeaf == String.class) {
            // Boxed primitives, Character and String are all written as their toString() under
            // "value".
            list.add(new JobFieldWriter("value", 7, obj.toString(), obj));
        }
        else if (clsLeaf == Class.class) list.add(new JobFieldWriter("name", 7, ((Class) obj).getName(), obj));
        else processFields(clsLeaf, obj, list, nullList);

        // if any null valued members, save them.
        if (saveNulls && nullList.length() > 0) {
            // Each null name or index was appended after a space, so the first character is
            // dropped.
            String str = nullList.toString().substring(1);
            list.add(new JobFieldWriter("null--", 7, str, obj));
        }
        if (debug) System.out.println(", #fields: "+list.size());
        // contains() matches by equals(), so a distinct but equal object is also flagged. Only a
        // write sets topLevelObjects.
        if (topLevelObjects != null && topLevelObjects.contains(obj)) {    // add field flagging as top-level item
            list.add(new JobFieldWriter("job:top", 7, "true", obj));
        }
        return list;
    }

    // processFields() - process all fields for the object
    // add all fields from object and for each of its super classes
    static void processFields(Class clsLeaf, Object obj, ArrayList list, StringBuffer nullList) {
        Field field;
        Object owner= obj;
        String prefix= EMPTY;
        int i, k;
        boolean isMap = obj instanceof Map;
        for (Class cls = clsLeaf; cls != null; cls = cls.getSuperclass()) {
            Field fields[] = cls.getDeclaredFields();
            AccessibleObject.setAccessible(fields, true);       // skip security check
            // Statics are written only on a class's first visit. The class is marked only after
            // all of its fields are done, so statics of its own are not skipped part-way through.
            // init() must run before this method, or the map is null.
            boolean notFirstClassObject = clsVisitMap.get(cls) != null;
            if (cls != clsLeaf) {                 // superclass fields are prefixed with the class name
                // Inherited fields have no owner and are named by their declaring class, with '$'
                // turned into "..". For example, a.B$C gives the prefix "a.B..C.".
                owner= null;
                prefix= cls.getName()+'.';
                while ((i = prefix.indexOf('$')) >= 0)
                    prefix = prefix.substring(0, i)+TwoDots+prefix.substring(i+1);
            }
            for (i = 0; i < fields.length; ++i) {
                field = fields[i];
                int mod = field.getModifiers();
                // skip volatile and transient fields, statics of visited classes and core fields of maps
                if (Modifier.isVolatile(mod) || Modifier.isTransient(mod)
                    || notFirstClassObject && Modifier.isStatic(mod)
                    || (isMap && fromCore(field))) continue;
                // A '$' in a field name becomes '-'.
                String name = prefix+field.getName().replace('$','-');
                Class fldType = field.getType();
                Object val;
                k= 7;
                try {
                    // Primitive fields are turned into text by concatenating them with the empty
                    // string.
                    if (fldType == boolean.class) { val = EMPTY+field.getBoolean(obj); }
                    else if (fldType == byte.class)    { val = EMPTY+field.getByte(obj); }
                    else if (fldType == char.class)    { val = EMPTY+field.getChar(obj); }
                    else if (fldType == short.class)   { val = EMPTY+field.getShort(obj); }
                    else if (fldType == int.class)     { val = EMPTY+field.getInt(obj); }
                    else if (fldType == long.class)    { val = EMPTY+field.getLong(obj); }
                    else if (fldType == float.class)   { val = EMPTY+field.getFloat(obj); }
                    else if (fldType == double.class)  { val = EMPTY+field.getDouble(obj); }
                    else if (fldType == String.class) {
                        val = field.get(obj);
                        if (val != null) val = EMPTY+val;
                    }
                    else {
                        val = field.get(obj);
                        if (val != null) {
                            // Class references are stored by name, other objects as item references
                            if (fldType == Class.class) { val = ((Class) val).getName(); }
                            else {
                                // Non-null object values other than Class are written as
                                // references with code 2. A Collection value is wrapped in a
                                // one-element list.
                                k= 2;
                                if (val instanceof Collection) {
                                    ArrayList lst= new ArrayList();
                                    lst.add(val);
                                    val = lst;
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    // A field that still cannot be read is reported and left out. It is not
                    // counted as null.
                    System.err.println("*** NO ACCESS: "+name+" - "+e.getMessage());
                    continue;
                }
                // Null values never become fields. They are only listed by name when saveNulls is
                // set.
                if (val != null) list.add(new JobFieldWriter(name, k, val, owner));
                else if (saveNulls) nullList.append(' '+name);
            }
            clsVisitMap.put(cls, Boolean.TRUE); // mark as fully-visited
        }
    }

    // makeClassName - return object's class name with $ replaced by ..
    static String makeClassName(Object obj) {
        Class type = obj.getClass();
        String str = type.getName();
        int i;
        while ((i = str.indexOf('$')) >= 0)
            str = str.substring(0, i)+TwoDots+str.substring(i+1);
        return str;
    }

    // fromCore() - indentify field from core package
    //  or from some known non-serialized classes
    static boolean fromCore(Field field) {
        // java.util is looked up once and cached. Declaring classes are then compared by package
        // identity.
        if (utilPkg == null) utilPkg = Package.getPackage("java.util");
        Class def = field.getDeclaringClass();
        Package pkg = def.getPackage();
        return (pkg == utilPkg || def == RenderingHints.class || def == Attributes.class);
    }

    // processArray() - store array components as "Item" objects (these are all
    // non-null components, so the index must be saved)
    static void processArray(Class cls, Object obj, ArrayList list, StringBuffer nullList) {
        list.add(new JobFieldWriter("type", 7, cls.getName(), obj));
        int len = Array.getLength(obj);
        list.add(new JobFieldWriter("size", 7, EMPTY+len, obj));
        int j, k = -2;
        cls = cls.getComponentType();       // get array's base class
        if (!cls.isPrimitive()) {           // array of objects
            boolean seq = false;
            ArrayList items = new ArrayList();
            Item item;
            Object itemDefiner = null;
            for (j = 0; j < len; ++j) {
                Object val = Array.get(obj, j);
                if (val != null) {
                    // The Item keeps its array index, because null elements are left out and the
                    // positions would otherwise shift.
                    item = new Item(val, j);
                    // The first non-null element's Item becomes the definer of the whole "item"
                    // field. It stays null when every element is null.
                    if (itemDefiner == null) itemDefiner = item;
                    items.add(item);
                }
                else if (saveNulls) {
                    // k starts at -2 so index 0 never counts as continuing a run. Null runs
                    // collapse to ranges: nulls at 1, 2, 3 and 5 append " 1-3 5".
                    if (j == k+1) seq = true;   // extend a run of consecutive null items
                    else {
                        if (seq) nullList.append("-"+k);
                        nullList.append(" "+j); seq = false;
                    }
                    k = j;
                }
            }
            list.add(new JobFieldWriter("item", 8, items, obj, itemDefiner));
            if (seq) nullList.append("-"+k);
            return;
        }
        // now, do primitive-type arrays
        k= cls == boolean.class ? 1 :
            cls == byte.class ? 2 :
            cls == char.class ? 3 :
            cls == short.class ? 4 :
            cls == int.class ? 5 :
            cls == long.class ? 6 :
            cls == float.class ? 7 :
            cls == double.class ? 8 : 9;
        String val = EMPTY;
        for (j = 0; j < len; ++j) {
            // Char elements are joined with no separator, while other types are space-separated.
            // For example, {1,2,3} gives "1 2 3" and {'a','b'} gives "ab".
            if (j > 0 && k != 3) val += " ";
            switch (k) {
                case 1: val += Array.getBoolean(obj, j);   break;
                case 2: val += Array.getByte(obj, j);      break;
                case 3: val += Array.getChar(obj, j);      break;
                case 4: val += Array.getShort(obj, j);     break;
                case 5: val += Array.getInt(obj, j);       break;
                case 6: val += Array.getLong(obj, j);      break;
                case 7: val += Array.getFloat(obj, j);     break;
                case 8: val += Array.getDouble(obj, j);    break;
                case 10: val += "??";            break;
            }
        }
        list.add(new JobFieldWriter("items", 7, val, obj));
    }

    // processCollection() - store all collection members as a single "items" field
    static void processCollection(Class cls, Object obj, ArrayList list, StringBuffer nullList) {
        ArrayList values = new ArrayList();
        Iterator i = ((Collection) obj).iterator();
        while (i.hasNext())
            values.add(i.next());
        // An empty Collection adds no "items" field at all.
        if (values.size() == 0) return;     // don't bother for empty Collection
        list.add(new JobFieldWriter("items", 2, values, obj));
    }
}
