/*
 * Connects the XMI reading framework to JobInstanceReader, which builds the objects. createObject
 * hands each element's name, label, UUID, ids and namespace to JobInstanceReader.createInstance.
 * setValue either records a "top" entry in the shared static list Job.topList2 or assigns a field
 * through JobInstanceReader.setField. getType classifies each incoming value with a numeric code,
 * falling back to reflection on the target field's type. endFile must run after the whole file is
 * read, when the deferred arrays, collections and maps are restored.
 */
package com.ibm.xmi.job;

import com.ibm.xmi.framework.DefaultReaderAdapter;
import com.ibm.xmi.framework.ObjectInfo;
import com.ibm.xmi.framework.ValueInfo;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

public class JobReaderAdapter extends DefaultReaderAdapter {

    public Object createObject(ObjectInfo inf) {
        return JobInstanceReader.createInstance(inf.getXMIName(),
                inf.getLabel(), inf.getUUID(), inf.getId(), inf.getIdref(),
                inf.getNamespace());
    }

    public Object setValue(ValueInfo inf) {

        Object obj = inf.getObject();
        // A "top" value in the job namespace assigns no field: the built class or array, or the
        // plain object, is appended to Job.topList2, and null is returned.
        if (inf.getXMIName() != null && inf.getXMIName().equals("top")
                && inf.getNamespace() != null
                && inf.getNamespace().equals(Job.jobNamespace)) {
            if (obj instanceof JobInstanceReader.ClassInfo) {
                // While the holder has no class yet, only its top flag is set.
                if (((JobInstanceReader.ClassInfo) obj).cls != null) {
                    Job.topList2.add(((JobInstanceReader.ClassInfo) obj).cls);
                } else {
                    ((JobInstanceReader.ClassInfo) obj).top = true;
                }
            } else if (obj instanceof JobInstanceReader.ArrayInfo) {
                if (((JobInstanceReader.ArrayInfo) obj).array != null) {
                    Job.topList2.add(((JobInstanceReader.ArrayInfo) obj).array);
                } else {
                    ((JobInstanceReader.ArrayInfo) obj).top = true;
                }
            } else {
                Job.topList2.add(obj);
            }
            return null;
        }

        return JobInstanceReader.setField(obj.getClass(), obj,
                inf.getXMIName(), inf.getValue());
    }

    public void setValue(Object object, Object property, Object value) {
        JobInstanceReader.setField(object, property, value);
    }

    public int getType(ValueInfo inf) {

        // The checks run in order and the first match wins, so ArrayInfo and ClassInfo holders get
        // their codes before the "top" test further down.
        if (inf.getObject().getClass() == JobInstanceReader.ArrayInfo.class) {
            String n = inf.getXMIName();
            if (n.equals("items") || n.equals("size") || n.equals("type")) {
                return 7;
            }
            return 8;
        }
        if (inf.getObject().getClass().getName().equals("java.lang.String")
                && inf.getXMIName().equals("value")) {
            return 7;
        }

        if (inf.getObject() instanceof Collection && inf.getXMIName().equals("items")) {
            return 2;
        }

        if (inf.getObject().getClass() == JobInstanceReader.ClassInfo.class) {
            return 7;
        }

        if (inf.getXMIName() != null && inf.getXMIName().equals("top")
                && inf.getNamespace() != null && inf.getNamespace().equals(Job.jobNamespace)) {
            return 7;
        }

        // Map entries arrive under the XMI name "entries-", the form that getJavaName would turn
        // into "entries$".
        if (inf.getObject() instanceof Map && inf.getXMIName().equals("entries-")) {
            return 2;
        }

        // Anything not matched above is classified by the declared type of the named field; a
        // missing field is reported and treated like a data value.
        Field f = getField(inf.getObject(), inf.getXMIName());
        if (f == null) {
            System.out.println("Error:  field " + inf.getXMIName() + " not found.");
            return 7;
        }

        if (isData(f)) {
            return 7;
        }

        return 2;
    }

    public int getType(ObjectInfo inf) {
        return -1;
    }

    /**
     * Arrays, then collections, then maps are restored once every element of the file has been
     * read.
     */
    public void endFile() {
        JobInstanceReader.restoreArrays();
        JobInstanceReader.restoreCollections();
        JobInstanceReader.restoreMaps();
    }

    /**
     * Finds the field named by an XMI property on the object's class or one of its superclasses,
     * returning null when there is no match.
     */
    private Field getField(Object obj, String name) {
        name = getJavaName(name);
        Class cls = obj.getClass();
        // A qualified name selects the declaring class explicitly.
        int index = name.lastIndexOf(".");
        // For example "pkg.A..B.x" becomes "pkg.A$B.x", so class "pkg.A$B" is loaded and its field
        // "x" looked up. Any failure prints the stack trace and yields null.
        if (index != -1) {
            try {
                cls = Class.forName(name.substring(0, index));
                name = name.substring(index + 1);

                return cls.getDeclaredField(name);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // The search runs from the runtime class upward, so a subclass field hides a superclass
        // field with the same name.
        for (; cls != null; cls = cls.getSuperclass()) {
            Field[] fields = cls.getDeclaredFields();
            AccessibleObject.setAccessible(fields, true);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().equals(name)) {
                    return fields[i];
                }
            }
        }
        return null;
    }

    // convert property name from XMI to Java.
    private String getJavaName(String name) {
        int i;
        // Each ".." becomes '$' before the single '-' replacement, e.g. "Outer..inner" gives
        // "Outer$inner" and "entries-" gives "entries$".
        while ((i = name.indexOf("..")) >= 0) {
            name = name.substring(0, i) + '$' + name.substring(i + 2);
        }
        return name.replace('-', '$');
    }

    /**
     * Only primitives, String and Class count as data; boxed types such as Integer and all other
     * references do not.
     */
    private boolean isData(Field f) {
        Class cls = f.getType();

        if (cls == boolean.class
                || cls == byte.class
                || cls == char.class
                || cls == short.class
                || cls == int.class
                || cls == long.class
                || cls == float.class
                || cls == double.class
                || cls == String.class
                || cls == Class.class) {
            return true;
        }

        return false;
    }
}
