package com.ibm.xmi.framework;

/**
 * Turns what XMIFile reads into a program's objects.
 */
public interface ReaderAdapter {

    // The object an element stands for; null for an idref or an element to skip.
    Object createObject(ObjectInfo info);

    // Sets a value on info's object; with a null value, returns the property to fill later.
    Object setValue(ValueInfo info);

    // Fills a property that setValue(ValueInfo) gave back, once the file is read.
    void setValue(Object object, Object property, Object value);

    // 7 when the element is a data value, any other number when it is an object.
    int getType(ValueInfo info);

    int getType(ObjectInfo info);

    void endFile();
}
