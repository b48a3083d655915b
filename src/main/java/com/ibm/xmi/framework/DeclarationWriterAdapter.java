package com.ibm.xmi.framework;

/**
 * Writes the declarations of the written objects' types. XMIFile writes no declarations.
 */
public interface DeclarationWriterAdapter {
}
