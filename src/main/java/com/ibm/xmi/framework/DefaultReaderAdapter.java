package com.ibm.xmi.framework;

/**
 * The base of a program's reader adapter.
 */
public abstract class DefaultReaderAdapter implements ReaderAdapter {
}
