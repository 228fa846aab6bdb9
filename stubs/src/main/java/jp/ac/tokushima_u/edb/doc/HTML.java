/* Stand-in for the EDB library's HTML engine (jp.ac.tokushima_u.edb.doc): writes an EdbDoc tree as XHTML to the PrintWriter */
package jp.ac.tokushima_u.edb.doc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.edb.EdbDoc;

public class HTML extends EdbDoc {
	/** an XHTML attribute */
	public static class Attr implements AttributeSpi {
		public static final Attr Disabled = new Attr("disabled", "disabled"), Target_blank = new Attr("target", "_blank"), Width_p100 = new Attr("width", "100%");
		final String k, v;
		Attr(String k, String v) { this.k = k; this.v = v; }
		public static Attr v_onclick(String s) { return new Attr("onclick", s); }
		public static Attr v_id(String s) { return new Attr("id", s); }
		public static Attr v_title(String s) { return new Attr("title", s); }
		public static Attr v_target(String s) { return new Attr("target", s); }
	}
	/** a CSS property, written into the style attribute */
	public static class Style implements AttributeSpi {
		public static final Style Display_none = new Style("display", "none");
		final String k, v;
		Style(String k, String v) { this.k = k; this.v = v; }
	}
	/** an input button; its label kept as plain text */
	static class Input extends Container {
		final String v;
		Input(String v) { this.v = v; }
		@Override public Container duplicate() { return copyTo(new Input(v)); }
	}
	public static final Content HorizontalRule = new RawText("<hr />\n");
	public static Container createInput_button(Content label, AttributeSpi... as) {
		final StringBuilder sb = new StringBuilder();
		plain(label, sb);
		return new Input(sb.toString()).add((Object[])as);
	}
	static void plain(Content c, StringBuilder sb) {
		sb.append(text(c));
		if(c instanceof Container k) for(Content x : kids(k)) plain(x, sb);
	}
	public static Content createJavaScript(String... lines) {
		final StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">\n//<![CDATA[\n");
		for(String l : lines) if(l != null) sb.append(l.replace("]]>", "]]]]><![CDATA[>")).append('\n');
		return new RawText(sb.append("//]]>\n</script>\n").toString());
	}

	public void enginePuts(String s) { if(s != null) pw.print(s); }
	public void engineTextPuts3(String pre, String text, String post) { enginePuts(pre); enginePuts(esc(text, false)); enginePuts(post); }
	@Override public void enginePutDocumentHeader(CharSequence title) {
		enginePuts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		enginePuts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		enginePuts("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		engineTextPuts3("<title>", title == null ? "" : title.toString(), "</title>\n</head>\n<body>\n");
	}
	@Override public void enginePutDocumentTrailer() { enginePuts("</body>\n</html>\n"); }
	@Override protected void engineTableStart(int border, int padding) { enginePuts("<table border=\"" + border + "\" cellpadding=\"" + padding + "\">\n"); }
	@Override protected void engineTableEnd() { enginePuts("</table>\n"); }

	static final Set<String> OPEN_NL = Set.of("table", "thead", "tbody", "tr", "ul", "dl");
	@Override protected void enginePrint(Content c) {
		if(c instanceof RawText) enginePuts(text(c));
		if(!(c instanceof Container k)) return;
		final List<AttributeSpi> as = attrs(k);
		if(k instanceof Input i) { enginePuts("<input type=\"button\" value=\"" + esc(i.v, false) + "\"" + attributes(null, as, List.of()) + " />"); return; }
		final String href = href(k);
		final boolean a = ct(k) == null && href != null; // the element is the link itself
		final String tag = a ? "a" : tag(ct(k), as);
		if(tag != null) start(tag, a ? href : null, as, a ? linkAttrs(k) : List.of());
		if(href != null && !a) start("a", href, linkAttrs(k), List.of());
		if(k instanceof Text) enginePuts(esc(text(k), true));
		for(Content x : kids(k)) enginePrint(x);
		if(href != null && !a) enginePuts("</a>");
		if(tag != null) enginePuts("</" + tag + ">" + (tag.equals("a") || tag.equals("span") ? "" : "\n"));
	}
	void start(String tag, String href, List<AttributeSpi> as, List<AttributeSpi> bs) {
		enginePuts("<" + tag + attributes(href, as, bs) + ">" + (OPEN_NL.contains(tag) ? "\n" : ""));
	}
	/** the element for a kind; a span for attributes without one */
	static String tag(CT ct, List<AttributeSpi> as) {
		if(ct == null) return as.isEmpty() ? null : "span";
		return switch(ct) {
		case Division, Block -> "div";
		case Table -> "table";
		case TableHead -> "thead";
		case TableBody -> "tbody";
		case TableRow -> "tr";
		case Cell -> as.contains(CellType.Header) ? "th" : "td";
		case ListItem -> "li";
		case Listing -> as.contains(ListingType.Definition) ? "dl" : "ul";
		case DefinitionDescription -> "dd";
		case Heading -> "h" + as.stream().filter(x -> x instanceof Level).mapToInt(x -> Math.min(6, Math.max(1, ((Level)x).n))).findFirst().orElse(1);
		case Paragraph -> "p";
		};
	}
	/** the attributes (href first, later ones win) and the style made of as and bs */
	static String attributes(String href, List<AttributeSpi> as, List<AttributeSpi> bs) {
		final Map<String, String> m = new LinkedHashMap<>(), st = new LinkedHashMap<>();
		if(href != null) m.put("href", href);
		for(List<AttributeSpi> l : List.of(as, bs)) for(AttributeSpi a : l) {
			if(a instanceof Attr x) { if(x.v != null) m.put(x.k, x.v); }
			else if(a instanceof Style x) st.put(x.k, x.v);
			else if(a instanceof TextSize x) st.put("font-size", x.name().substring(1) + "%");
			else if(a == TextWeight.Bold) st.put("font-weight", "bold");
			else if(a == TextAlign.Top) st.put("vertical-align", "top");
			else if(a instanceof TextAlign x) st.put("text-align", x == TextAlign.Left ? "left" : "right");
			else if(a instanceof Colour x) st.put(x.bg ? "background-color" : "color", x.c);
			else if(a instanceof Span x) {
				if(x.rows > 1) m.put("rowspan", Integer.toString(x.rows));
				if(x.cols > 1) m.put("colspan", Integer.toString(x.cols));
			}
		}
		if(!st.isEmpty()) {
			final StringBuilder sb = new StringBuilder();
			st.forEach((k, v) -> sb.append(k).append(':').append(v).append(';'));
			m.put("style", sb.toString());
		}
		final StringBuilder sb = new StringBuilder();
		m.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(esc(v, false)).append('"'));
		return sb.toString();
	}
	/** escaped for XML; with br, "\n" becomes a line break; characters XML forbids are dropped */
	static String esc(String s, boolean br) {
		if(s == null) return "";
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append(br ? "<br />" : "\n"); break;
			default: if(c >= 0x20 && c != 0xfffe && c != 0xffff || c == '\t') sb.append(c);
			}
		}
		return sb.toString();
	}
}
