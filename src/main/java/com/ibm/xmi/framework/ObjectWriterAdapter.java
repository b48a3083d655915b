package com.ibm.xmi.framework;

import java.util.Collection;

/**
 * Tells XMIFile how to write a program's objects and their features.
 */
public interface ObjectWriterAdapter {

    String getLabel(Object object);

    Object getOwner(Object data);

    // The features of an object.
    Collection getValues(Object object);

    // 7 for a feature whose value is a data value; any other number for object values.
    int getType(Object data);

    String getUUID(Object object);

    Object getValue(Object property);

    // The qualified name of an object's type or of a feature.
    String getXMIName(Object data);

    void setXMIFile(XMIFile xmiFile);

    Namespace getNamespace(Object data);

    // An object's id within one write; an empty id writes the object wherever it is met.
    String getId(Object obj);

    Object getDefiner(Object data);

    Object getFeatureType(Object data);
}
