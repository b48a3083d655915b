package com.ibm.xmi.framework;

import java.util.IdentityHashMap;

/**
 * The base of a program's writer adapter: it gives each distinct object its own id.
 */
public abstract class DefaultObjectWriterAdapter implements ObjectWriterAdapter {

    private IdentityHashMap ids = new IdentityHashMap();

    public String getId(Object obj) {
        String id = (String) ids.get(obj);
        if (id == null) {
            id = "_" + (ids.size() + 1);
            ids.put(obj, id);
        }
        return id;
    }
}
