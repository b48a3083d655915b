package com.ibm.xmi.framework;

/**
 * A value read for a property of an object: an attribute or a child element.
 */
public class ValueInfo {

    private Object object;
    private String xmiName;
    private Namespace namespace;
    private Object value;

    ValueInfo(Object object, String xmiName, Namespace namespace, Object value) {
        this.object = object;
        this.xmiName = xmiName;
        this.namespace = namespace;
        this.value = value;
    }

    public Object getObject() {
        return object;
    }

    public String getXMIName() {
        return xmiName;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public Object getValue() {
        return value;
    }
}
