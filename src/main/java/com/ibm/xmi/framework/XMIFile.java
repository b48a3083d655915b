package com.ibm.xmi.framework;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XMI 2.0 file or stream. write() saves objects through the ObjectWriterAdapter of the factory
 * registered last, and load() rebuilds them through its ReaderAdapter.
 */
public class XMIFile {

    static final String XMI_URI = "http://www.omg.org/XMI";

    private String fileName;
    private OutputStream out;
    private String xmiVersion;
    private String exporter;
    private String exporterVersion;
    private boolean printTimestamp;
    // prefix -> URI of each namespace declared on the root
    private LinkedHashMap namespaces = new LinkedHashMap();
    // the top-level objects
    private ArrayList objects = new ArrayList();

    // writing: the adapter, and the objects that have or will have an element of their own
    private ObjectWriterAdapter writer;
    private IdentityHashMap placed = new IdentityHashMap();

    // reading: the adapter, the object of each id, and the references to fill at the end
    private ReaderAdapter reader;
    private HashMap ids = new HashMap();
    private ArrayList pending = new ArrayList();

    public XMIFile(String fileName) {
        this.fileName = fileName;
    }

    // The doctype name is not used: an XMI 2.0 file has no DOCTYPE.
    public XMIFile(OutputStream out, String doctypeName) {
        this.out = out;
    }

    public void setXMIVersion(String version) {
        xmiVersion = version;
    }

    public void add(Namespace namespace) {
        if (namespace != null) namespaces.put(namespace.getPrefix(), namespace.getURI());
    }

    public void setExporter(String exporter) {
        this.exporter = exporter;
    }

    public void setExporterVersion(String version) {
        exporterVersion = version;
    }

    public void setPrintTimestamp(boolean print) {
        printTimestamp = print;
    }

    public List getObjects() {
        return objects;
    }

    // The options are not used.
    public void write(Iterator objs, int options) throws IOException {
        writer = AdapterFactoryRegister.factory.createObjectWriterAdapter();
        writer.setXMIFile(this);
        while (objs.hasNext()) {
            Object o = objs.next();
            objects.add(o);
            placed.put(o, o);
        }
        StringBuffer body = new StringBuffer();
        for (Iterator i = objects.iterator(); i.hasNext();) {
            writeObject(body, "  ", null, i.next(), null);
        }

        // The root comes last, since writing the objects declares their namespaces.
        StringBuffer doc = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xmi:XMI");
        attribute(doc, "xmi:version", xmiVersion);
        attribute(doc, "xmlns:xmi", XMI_URI);
        for (Iterator i = namespaces.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            attribute(doc, "xmlns:" + e.getKey(), (String) e.getValue());
        }
        doc.append(">\n  <xmi:Documentation");
        attribute(doc, "exporter", exporter);
        attribute(doc, "exporterVersion", exporterVersion);
        if (printTimestamp) attribute(doc, "timestamp", new Date().toString());
        doc.append("/>\n").append(body).append("</xmi:XMI>\n");

        Writer w = new OutputStreamWriter(out != null ? out : new FileOutputStream(fileName), "UTF-8");
        w.write(doc.toString());
        if (out != null) w.flush();
        else w.close();
    }

    // Writes o in full: an element named tag (at the root, its type's name), its data values as
    // attributes and its object values as child elements.
    private void writeObject(StringBuffer sb, String indent, String tag, Object o, Object definer) {
        add(writer.getNamespace(o));
        String type = writer.getXMIName(o);
        sb.append(indent).append('<').append(tag == null ? type : tag);
        if (tag != null && (definer == null || definer.getClass() != o.getClass())) {
            attribute(sb, "xmi:type", type);
        }
        String id = writer.getId(o);
        if (id.length() > 0) {
            attribute(sb, "xmi:id", id);
            placed.put(o, o);
        }
        String label = writer.getLabel(o);
        if (label != null) attribute(sb, "xmi:label", label);
        String uuid = writer.getUUID(o);
        if (uuid != null) attribute(sb, "xmi:uuid", uuid);

        StringBuffer children = new StringBuffer();
        for (Iterator i = writer.getValues(o).iterator(); i.hasNext();) {
            Object feature = i.next();
            add(writer.getNamespace(feature));
            String name = writer.getXMIName(feature);
            Object value = writer.getValue(feature);
            if (writer.getType(feature) == 7) {
                attribute(sb, name, (String) value);
                continue;
            }
            // A collection stands for its members, anything else for itself.
            Collection values = (value instanceof Collection) ? (Collection) value : Collections.singletonList(value);
            Object featureDefiner = writer.getDefiner(writer.getFeatureType(feature));
            for (Iterator j = values.iterator(); j.hasNext();) {
                Object v = j.next();
                String ref = writer.getId(v);
                if (ref.length() > 0 && placed.containsKey(v)) {
                    children.append(indent).append("  <").append(name);
                    attribute(children, "xmi:idref", ref);
                    children.append("/>\n");
                } else {
                    writeObject(children, indent + "  ", name, v, featureDefiner);
                }
            }
        }
        if (children.length() == 0) {
            sb.append("/>\n");
        } else {
            sb.append(">\n").append(children).append(indent).append("</").append(tag == null ? type : tag).append(">\n");
        }
    }

    // Appends name="value", escaped. A value with a character that XML 1.0 cannot carry is left
    // out.
    private static void attribute(StringBuffer sb, String name, String value) {
        StringBuffer v = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': v.append("&amp;"); break;
                case '<': v.append("&lt;"); break;
                case '>': v.append("&gt;"); break;
                case '"': v.append("&quot;"); break;
                case '\t': case '\n': case '\r': v.append("&#").append((int) c).append(';'); break;
                default:
                    if (c < ' ') return;
                    v.append(c);
            }
        }
        sb.append(' ').append(name).append("=\"").append(v).append('"');
    }

    // Opens a name with a URL scheme as a URL, any other as a local file. The options and the
    // flag are not used.
    public static XMIFile load(String fileName, int options, boolean flag)
            throws IOException, SAXException, ParserConfigurationException {
        InputStream in = fileName.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ?
            new URL(fileName).openStream() : new FileInputStream(fileName);
        try {
            return load(fileName, in, options, flag);
        } finally {
            in.close();
        }
    }

    // The options and the flag are not used.
    public static XMIFile load(String name, InputStream in, int options, boolean flag)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());   // throws on fatal errors, prints nothing
        Element root = builder.parse(in).getDocumentElement();

        XMIFile file = new XMIFile(name);
        file.reader = AdapterFactoryRegister.factory.createReaderAdapter();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !XMI_URI.equals(n.getNamespaceURI())) {
                Object o = file.readObject((Element) n, n.getLocalName(), namespace((Element) n, n.getPrefix()));
                if (o != null) file.objects.add(o);
            }
        }
        for (Iterator i = file.pending.iterator(); i.hasNext();) {
            Object[] p = (Object[]) i.next();
            file.reader.setValue(p[0], p[1], file.ids.get(p[2]));
        }
        file.reader.endFile();
        return file;
    }

    // Makes the object that e stands for and fills it from e's attributes and child elements.
    // Returns null when the adapter makes none, as for an idref.
    private Object readObject(Element e, String xmiName, Namespace ns) {
        String id = xmi(e, "id");
        Object o = reader.createObject(new ObjectInfo(xmiName, xmi(e, "label"), xmi(e, "uuid"), id, xmi(e, "idref"), ns));
        if (o == null) return null;
        if (id != null) ids.put(id, o);

        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String uri = a.getNamespaceURI();
            if (!XMI_URI.equals(uri) && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri)) {
                reader.setValue(new ValueInfo(o, a.getLocalName(), namespace(e, a.getPrefix()), a.getNodeValue()));
            }
        }

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            String name = c.getLocalName();
            Namespace cns = namespace(c, c.getPrefix());
            if (reader.getType(new ValueInfo(o, name, cns, null)) == 7) {
                reader.setValue(new ValueInfo(o, name, cns, c.getTextContent()));
                continue;
            }
            String type = xmi(c, "type");
            String prefix = null;
            if (type != null && type.indexOf(':') >= 0) {
                prefix = type.substring(0, type.indexOf(':'));
                type = type.substring(prefix.length() + 1);
            }
            Object value = readObject(c, type, namespace(c, prefix));
            String idref = xmi(c, "idref");
            if (value == null && idref != null) value = ids.get(idref);
            if (value != null) {
                reader.setValue(new ValueInfo(o, name, cns, value));
            } else if (idref != null) {
                // not made yet: the adapter names the property to fill at the end
                Object property = reader.setValue(new ValueInfo(o, name, cns, null));
                if (property != null) pending.add(new Object[] {o, property, idref});
            }
        }
        return o;
    }

    // The xmi: attribute of that name, or null.
    private static String xmi(Element e, String name) {
        return e.hasAttributeNS(XMI_URI, name) ? e.getAttributeNS(XMI_URI, name) : null;
    }

    // The namespace declared at e for prefix, or null without one.
    private static Namespace namespace(Element e, String prefix) {
        String uri = (prefix == null) ? null : e.lookupNamespaceURI(prefix);
        return (uri == null) ? null : new Namespace(prefix, uri);
    }
}
