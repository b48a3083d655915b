package com.ibm.xmi.framework;

/**
 * Makes the adapters through which XMIFile reads and writes a program's objects.
 */
public abstract class AdapterFactory {

    public abstract ReaderAdapter createReaderAdapter();

    public abstract ObjectWriterAdapter createObjectWriterAdapter();

    public abstract DeclarationWriterAdapter createDeclarationWriterAdapter();
}
