package com.ibm.xmi.framework;

/**
 * Holds the adapter factory that XMIFile uses: the one registered last.
 */
public class AdapterFactoryRegister {

    static AdapterFactory factory;

    public static void registerAdapterFactory(AdapterFactory adapterFactory) {
        factory = adapterFactory;
    }
}
