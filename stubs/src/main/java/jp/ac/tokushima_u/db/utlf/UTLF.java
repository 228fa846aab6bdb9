/* Stand-in for the UTLF library's UTLF (jp.ac.tokushima_u.db.utlf): one UTLF record, read and written as XML:
 * <UTLF about="ID" isExpressedBy="ID"><title/><date/><topSubject/><content>VALUE</content></UTLF>, a VALUE being
 * <string>, <reference>, <array> of VALUEs or <dict> of <node key="K"> (VALUEs and child nodes), each with an optional basis. */
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class UTLF {
	URI about, isExpressedBy, topSubject;
	String title, date;
	UObject content;

	public UTLF() {}
	public UTLF(File f) throws UTLFException, IOException {
		try ( InputStream in = new FileInputStream(f) ) { read(in); } }

	public URI getAbout() { return about; }
	public String getID() { return about == null ? null : about.toString(); }
	public URI getIsExpressedBy() { return isExpressedBy; }
	public String getTitle() { return title; }
	public void setTitle(String t) { title = t; }
	public void setDateNow() { date = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME); }
	public void setTopSubject(URI u) { topSubject = u; }
	public void setContent(UTLFContent c) { content = c.getValue(); }
	public UObject getContent() { return content; }
	public UDict getContentDict() { return content instanceof UDict ? (UDict)content : null; }
	// every value of the class in the content, arrays opened
	public <T extends UObject> List<T> getObjectList(Class<T> c) {
		List<T> l = new ArrayList<T>();
		collect(content, c, l);
		return l; }
	static <T extends UObject> void collect(UObject o, Class<T> c, List<T> l) {
		if ( c.isInstance(o) ) l.add(c.cast(o));
		else if ( o instanceof UArray )
			for ( UObject e : (UArray)o ) collect(e, c, l); }

	/*---- reading ----*/
	void read(InputStream in) throws UTLFException, IOException {
		Element r;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			r = f.newDocumentBuilder().parse(in).getDocumentElement(); }
		catch ( javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException ex ) {
			throw new UTLFException("Not a UTLF file: " + ex.getMessage(), ex); }
		if ( !"UTLF".equals(r.getTagName()) ) throw new UTLFException("Not a UTLF file: <" + r.getTagName() + ">");
		about = uri(r.getAttribute("about"));
		isExpressedBy = uri(r.getAttribute("isExpressedBy"));
		for ( Element e : children(r) ) {
			String t = e.getTextContent().trim();
			switch ( e.getTagName() ) {
			case "title": title = t; break;
			case "date": date = t; break;
			case "topSubject": topSubject = uri(t); break;
			case "content":
				for ( Element v : children(e) ) content = value(v);
				break; } } }
	static URI uri(String s) throws UTLFException {
		if ( s == null || s.isEmpty() ) return null;
		try { return new URI(s); }
		catch ( java.net.URISyntaxException ex ) { throw new UTLFException("Bad URI: " + s, ex); } }
	static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for ( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
			if ( n instanceof Element ) l.add((Element)n);
		return l; }
	static UObject value(Element e) throws UTLFException {
		UObject o;
		switch ( e.getTagName() ) {
		case "string": o = new UString(e.getTextContent()); break;
		case "reference": o = new UReference(e.getTextContent().trim()); break;
		case "array":
			UArray a = new UArray();
			for ( Element c : children(e) ) a.addObject(value(c));
			o = a; break;
		case "dict":
			UDict d = new UDict();
			readNode(d.getRoot(), e);
			o = d; break;
		default: throw new UTLFException("Unknown UTLF value: <" + e.getTagName() + ">"); }
		o.setBasis(uri(e.getAttribute("basis")));
		return o; }
	static void readNode(UDict.Node n, Element e) throws UTLFException {
		for ( Element c : children(e) ) {
			if ( "node".equals(c.getTagName()) ) {
				UDict.Node k = n.nodes.computeIfAbsent(c.getAttribute("key"), x -> new UDict.Node());
				readNode(k, c); }
			else n.objects.add(value(c)); } }

	/*---- writing ----*/
	// writes the record and closes the writer
	public void write(Writer w) throws UTLFException, IOException {
		try ( Writer out = w ) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element r = doc.createElement("UTLF");
			doc.appendChild(r);
			if ( about != null ) r.setAttribute("about", about.toString());
			if ( isExpressedBy != null ) r.setAttribute("isExpressedBy", isExpressedBy.toString());
			text(doc, r, "title", title);
			text(doc, r, "date", date);
			text(doc, r, "topSubject", topSubject == null ? null : topSubject.toString());
			Element c = doc.createElement("content");
			r.appendChild(c);
			if ( content != null ) c.appendChild(element(doc, content));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out)); }
		catch ( javax.xml.parsers.ParserConfigurationException | javax.xml.transform.TransformerException ex ) {
			throw new UTLFException("Cannot write UTLF: " + ex.getMessage(), ex); } }
	public void save(File f) throws UTLFException, IOException { write(IOUtility.openWriter(f)); }
	static void text(Document doc, Element r, String tag, String s) {
		if ( s == null ) return;
		Element e = doc.createElement(tag);
		e.setTextContent(s);
		r.appendChild(e); }
	static Element element(Document doc, UObject o) {
		Element e;
		if ( o instanceof UReference ) { e = doc.createElement("reference"); e.setTextContent(o.getText()); }
		else if ( o instanceof UString ) { e = doc.createElement("string"); e.setTextContent(o.getText()); }
		else if ( o instanceof UArray ) {
			e = doc.createElement("array");
			for ( UObject c : (UArray)o ) e.appendChild(element(doc, c)); }
		else {
			e = doc.createElement("dict");
			writeNode(doc, e, ((UDict)o).getRoot()); }
		if ( o.getBasis() != null ) e.setAttribute("basis", o.getBasis().toString());
		return e; }
	static void writeNode(Document doc, Element e, UDict.Node n) {
		for ( UObject o : n.objects ) e.appendChild(element(doc, o));
		for ( Map.Entry<String, UDict.Node> k : n.nodes.entrySet() ) {
			Element c = doc.createElement("node");
			c.setAttribute("key", k.getKey());
			writeNode(doc, c, k.getValue());
			e.appendChild(c); } }
}
