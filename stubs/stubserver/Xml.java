// Part of the replacement server stand-in: XML request parsing and the XML answer builder.
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answer: &lt;response result=".." resultDescr=".."&gt;...&lt;/response&gt;, no line breaks. The app
 * reads the root's result/resultDescr and looks children up with getElementsByTagName; a
 * few calls read the first "response" element, hence the root's name.
 */
public final class Xml {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.000000");

    private final int result;
    private final String descr;
    private final StringBuilder sb = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();

    private Xml(int result, String descr) {
        this.result = result;
        this.descr = descr;
    }

    public static Xml ok() {
        return new Xml(0, "OK");
    }

    /** Non-zero result; the app shows its own text for known codes, else descr. */
    public static Xml error(int result, String descr) {
        return new Xml(result, descr);
    }

    /** &lt;tag&gt;text&lt;/tag&gt;; null is written as "null", as the app expects for unset values. */
    public Xml add(String tag, Object text) {
        sb.append('<').append(tag).append('>').append(esc(String.valueOf(text))).append("</").append(tag).append('>');
        return this;
    }

    /** Opens &lt;tag name="value" ...&gt;; attrs are name, value pairs. */
    public Xml open(String tag, Object... attrs) {
        sb.append('<').append(tag);
        for (int i = 0; i + 1 < attrs.length; i += 2)
            sb.append(' ').append(attrs[i]).append("=\"").append(esc(String.valueOf(attrs[i + 1]))).append('"');
        sb.append('>');
        open.push(tag);
        return this;
    }

    public Xml close() {
        sb.append("</").append(open.pop()).append('>');
        return this;
    }

    public Xml city(State.City c) {
        return open("city").add("id", c.id).add("russianName", c.russianName).add("kazakhName", c.kazakhName).add("order", c.order).close();
    }

    /** The date-time text of the app's answers, e.g. "2019-06-01 13:05:00.000000". */
    static String date(LocalDateTime t) {
        return t.format(DATE);
    }

    /** The elements written so far, without the response around them (XML the app gets as text). */
    String body() {
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.append("<response result=\"").append(result).append("\" resultDescr=\"").append(esc(descr)).append("\">");
        out.append(sb);
        for (String tag : open)
            out.append("</").append(tag).append('>');
        return out.append("</response>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * &lt;request&gt;&lt;k&gt;v&lt;/k&gt;...&lt;/request&gt; to a map: repeated names give a List, children made of
     * &lt;pair&gt;&lt;key/&gt;&lt;value/&gt;&lt;/pair&gt; give a Map. A body with only the declaration gives an empty map.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String body) throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        String rest = body.trim();
        if (rest.startsWith("<?"))
            rest = rest.substring(rest.indexOf("?>") + 2).trim();
        if (rest.isEmpty())
            return params;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            Object value = e.getTextContent();
            if (e.getElementsByTagName("pair").getLength() > 0) {
                Map<String, String> pairs = new LinkedHashMap<>();
                for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling())
                    if (p instanceof Element)
                        pairs.put(child((Element) p, "key"), child((Element) p, "value"));
                value = pairs;
            }
            Object old = params.get(e.getTagName());
            if (old == null) {
                params.put(e.getTagName(), value);
            } else {
                List<Object> list = old instanceof List ? (List<Object>) old : new ArrayList<>(List.of(old));
                list.add(value);
                params.put(e.getTagName(), list);
            }
        }
        return params;
    }

    private static String child(Element e, String tag) {
        Node n = e.getElementsByTagName(tag).item(0);
        return n == null ? null : n.getTextContent();
    }
}
