/* Stand-in for the EDB library's EdbDoc (jp.ac.tokushima_u.edb): a document tree, rendered by an engine subclass */
package jp.ac.tokushima_u.edb;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EdbDoc {
	public interface AttributeSpi {}
	public interface Content {}
	public enum CT { Division, Block, Table, TableHead, TableBody, TableRow, Cell, ListItem, Listing, DefinitionDescription, Heading, Paragraph }
	public enum TextSize implements AttributeSpi { p90, p95 }
	public enum TextWeight implements AttributeSpi { Bold }
	public enum TextAlign implements AttributeSpi { Top, Left, Right }
	public enum CellType implements AttributeSpi { Header }
	public enum ListingType implements AttributeSpi { Definition, Unordered }
	/** background (bg) or foreground colour */
	protected static final class Colour implements AttributeSpi {
		public final boolean bg; public final String c;
		Colour(boolean bg, String c) { this.bg = bg; this.c = c; }
	}
	/** a cell's row and column spans */
	protected static final class Span implements AttributeSpi {
		public final int rows, cols;
		Span(int rows, int cols) { this.rows = rows; this.cols = cols; }
	}
	/** a heading's level */
	protected static final class Level implements AttributeSpi {
		public final int n;
		Level(int n) { this.n = n; }
	}

	public static class Container implements Content {
		final CT ct;
		final List<AttributeSpi> as = new ArrayList<>();
		final List<Content> cs = new ArrayList<>();
		String href;
		final List<AttributeSpi> las = new ArrayList<>();
		public Container(Content... cs) { ct = null; add((Object[])cs); }
		public Container(CT ct, AttributeSpi... as) { this.ct = ct; add((Object[])as); }
		public Container add(Object... os) {
			if(os == null) return this;
			for(Object o : os) {
				if(o == null || o == this) continue;
				if(o instanceof Content) cs.add((Content)o);
				else if(o instanceof AttributeSpi) as.add((AttributeSpi)o);
				else if(o instanceof Object[]) add((Object[])o);
				else cs.add(new Text(o.toString()));
			}
			return this;
		}
		public Container addText(CharSequence s) { return s == null ? this : add(new Text(s.toString())); }
		public Container delimit(Content d) { return cs.isEmpty() ? this : add(d); }
		public Container bgc(String color) { return add(color == null ? null : new Colour(true, color)); }
		public Container fgc(String color) { return add(color == null ? null : new Colour(false, color)); }
		public Container enclosedBy(CT ct, AttributeSpi... as) { return new Container(ct, as).add(this); }
		public Container linkTo(String url, AttributeSpi... as) {
			href = url;
			las.clear();
			if(as != null) for(AttributeSpi a : as) if(a != null) las.add(a);
			return this;
		}
		public Container duplicate() { return copyTo(new Container(ct)); }
		/** copies attributes, link and (duplicated) children into c */
		protected Container copyTo(Container c) {
			c.as.addAll(as);
			c.href = href;
			c.las.addAll(las);
			for(Content x : cs) c.cs.add(x instanceof Container ? ((Container)x).duplicate() : x);
			return c;
		}
	}
	public static class Text extends Container {
		public static final Text Space = new Text(" "), Blank = new Text(""), NewLine = new Text("\n");
		final String s;
		public Text(String s) { this.s = s == null ? "" : s; }
		@Override public Container duplicate() { return copyTo(new Text(s)); }
	}
	public static class RawText implements Content {
		public static final RawText NewLine = new RawText("\n"), NBSpace = new RawText("&#160;");
		final String s;
		public RawText(String s) { this.s = s == null ? "" : s; }
	}

	// engine side: what getInstance gives, what an engine reads of the tree, what it must do
	protected EDB edb;
	protected PrintWriter pw;
	protected static CT ct(Container c) { return c.ct; }
	protected static List<AttributeSpi> attrs(Container c) { return Collections.unmodifiableList(c.as); }
	protected static List<Content> kids(Container c) { return Collections.unmodifiableList(c.cs); }
	protected static String href(Container c) { return c.href; }
	protected static List<AttributeSpi> linkAttrs(Container c) { return Collections.unmodifiableList(c.las); }
	/** the text of a Text or RawText */
	protected static String text(Content c) { return c instanceof Text ? ((Text)c).s : c instanceof RawText ? ((RawText)c).s : ""; }
	protected abstract void enginePrint(Content c);
	protected abstract void enginePuts(String s);
	protected abstract void engineTableStart(int border, int padding);
	protected abstract void engineTableEnd();

	public static EdbDoc getInstance(EDB edb, Class<? extends EdbDoc> engine, PrintWriter pw) {
		try {
			final EdbDoc d = engine.getConstructor().newInstance();
			d.pw = pw;
			return getInstance(edb, d);
		} catch(ReflectiveOperationException ex) {
			throw new IllegalArgumentException("cannot make engine " + engine.getName(), ex);
		}
	}
	public static EdbDoc getInstance(EDB edb, EdbDoc engine) { engine.edb = edb; return engine; }
	public EdbDoc getEngine() { return this; }
	public void enginePutDocumentHeader(CharSequence title) {}
	public void enginePutDocumentTrailer() {}

	public static Container createHeading(int level, String s) { return new Container(CT.Heading, new Level(level)).addText(s); }
	public static Container createParagraph(String s) { return new Container(CT.Paragraph).addText(s); }
	public static Container createBlock(Object... os) { return new Container(CT.Block).add(os); }
	public static Container createListItem() { return new Container(CT.ListItem); }
	public static Container createListing(ListingType t) { return new Container(CT.Listing, t); }
	public static Container createDefinitionDescription() { return new Container(CT.DefinitionDescription); }
	public static Container createTable(AttributeSpi... as) { return new Container(CT.Table, as); }
	public static Container createTableBody() { return new Container(CT.TableBody); }
	public static Container createTableRow(AttributeSpi... as) { return new Container(CT.TableRow, as); }
	public static Container createCell(Object... os) { return new Container(CT.Cell).add(os); }
	public static Container createCell(int rows, int cols) { return new Container(CT.Cell, new Span(rows, cols)); }
	public static Container createCell(int rows, int cols, Object o) { return createCell(rows, cols).add(o); }
	public static Container createCell(int rows, int cols, Object o, AttributeSpi a) { return createCell(rows, cols).add(o, a); }
}
