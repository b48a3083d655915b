package com.ibm.xmi.framework;

/**
 * An XML namespace: a prefix and the URI it stands for. Two namespaces are equal when their URIs
 * are, whatever their prefixes.
 */
public class Namespace {

    private String prefix;
    private String uri;

    public Namespace(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public boolean equals(Object other) {
        return other instanceof Namespace && uri.equals(((Namespace) other).uri);
    }

    public int hashCode() {
        return uri.hashCode();
    }
}
