/*
 * Supplies the XMI writer framework with tag names, namespaces, labels, UUIDs and values for Java
 * objects, and delegates per-field details to JobFieldWriter. The constructor initialises
 * JobFieldWriter before any field is listed. labelMap and uuidMap are static and shared by all
 * instances. namespaceMap and prefixCount belong to each instance, so prefixes p1, p2 and so on
 * follow the order in which getNamespace first meets each package. getTagName uses a prefix only
 * for a package that getNamespace has already registered.
 */
package com.ibm.xmi.job;

import com.ibm.xmi.framework.DefaultObjectWriterAdapter;
import com.ibm.xmi.framework.Namespace;
import com.ibm.xmi.framework.XMIFile;

import java.util.Collection;
import java.util.HashMap;

/**
 * An adapter used to write Java objects as XMI.
 *
 */
public class JobWriterAdapter extends DefaultObjectWriterAdapter {

    static HashMap labelMap = new HashMap();
    static HashMap uuidMap = new HashMap();
    HashMap namespaceMap = new HashMap();
    int prefixCount = 1;

    public JobWriterAdapter() {
        JobFieldWriter.init();
    }

    public String getLabel(Object object) {
        return (String) labelMap.get(object);
    }

    public Object getOwner(Object data) {
        if (data instanceof JobFieldWriter) {
            return ((JobFieldWriter) data).getOwner();
        }
        return null;
    }

    public Collection getValues(Object object) {
        return JobFieldWriter.getFields(object);
    }

    public int getType(Object data) {
        if (data instanceof JobFieldWriter) {
            return ((JobFieldWriter) data).getType();
        }

        // Values that are not field writers get code 10.
        return 10;
    }

    public String getUUID(Object object) {
        return (String) uuidMap.get(object);
    }

    /**
     * The property must be a JobFieldWriter, or the cast fails.
     */
    public Object getValue(Object property) {
        return ((JobFieldWriter) property).getValue();
    }

    public String getXMIName(Object data) {
        if (data instanceof JobFieldWriter) {
            return ((JobFieldWriter) data).getName();
        }

        return getTagName(data);
    }

    public void setXMIFile(XMIFile xmiFile) {
        xmiFile.setExporter("Java Object Bridge (JOB)");
        xmiFile.setExporterVersion("0.95");
        // Turning the timestamp off keeps repeated exports of the same objects identical.
        xmiFile.setPrintTimestamp(false);
    }

    public Namespace getNamespace(Object data) {
        String name;

        if (data instanceof JobFieldWriter) {
            name = ((JobFieldWriter) data).getName();
            // Among field writers, only the "job:top" entry carries a namespace.
            if (name.equals("job:top")) {
                return Job.jobNamespace;
            }

            return null;
        }

        name = getPkgName(data);

        // Arrays, classes in the default package and this package's own classes are written
        // without a namespace.
        if (name.equals("") || name.equals("com.ibm.xmi.job")) {
            return null;
        }

        Namespace n = (Namespace) namespaceMap.get(name);
        if (n == null) {
            // For example, the first java.util.ArrayList registers Namespace("p1",
            // "Java:java.util"), and every later java.util object reuses it.
            n = new Namespace("p" + prefixCount++, "Java:" + name);
            namespaceMap.put(name, n);
        }

        return n;
    }

    public String getPkgName(Object obj) {
        if (obj.getClass().isArray()) {
            return "";
        }

        String clsName = obj.getClass().getName();

        int index = clsName.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return clsName.substring(0, index);
    }

    public String getTagName(Object data) {
        if (data.getClass().isArray()) {
            return "job:Array";
        }

        String pkgName = getPkgName(data);
        if (pkgName.equals("")) {
            return JobFieldWriter.makeClassName(data);
        }

        Namespace n = (Namespace) namespaceMap.get(pkgName);
        String clsName = JobFieldWriter.makeClassName(data);
        if (n != null) {
            // The package name and its dot are cut from the class name, so "java.util.ArrayList"
            // under prefix p1 becomes "p1:ArrayList".
            int index = pkgName.length();
            return n.getPrefix() + ":" + clsName.substring(index + 1);
        }

        return clsName;
    }

    public String getId(Object obj) {
        if (obj instanceof Item) {
            // Item objects are written with an empty id.
            return "";
        }
        return super.getId(obj);
    }

    public Object getDefiner(Object data) {
        if (data instanceof JobFieldWriter) {
            return ((JobFieldWriter) data).getDefiner();
        }

        return null;
    }

    public Object getFeatureType(Object data) {
        return data;
    }
}
