package com.ibm.xmi.framework;

/**
 * What an element that stands for an object says of it.
 */
public class ObjectInfo {

    private String xmiName;
    private String label;
    private String uuid;
    private String id;
    private String idref;
    private Namespace namespace;

    ObjectInfo(String xmiName, String label, String uuid, String id, String idref, Namespace namespace) {
        this.xmiName = xmiName;
        this.label = label;
        this.uuid = uuid;
        this.id = id;
        this.idref = idref;
        this.namespace = namespace;
    }

    // The type's name without its prefix; null when the element does not give it.
    public String getXMIName() {
        return xmiName;
    }

    public String getLabel() {
        return label;
    }

    public String getUUID() {
        return uuid;
    }

    public String getId() {
        return id;
    }

    public String getIdref() {
        return idref;
    }

    public Namespace getNamespace() {
        return namespace;
    }
}
