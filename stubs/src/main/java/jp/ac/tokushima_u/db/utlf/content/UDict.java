/* Stand-in for the UTLF library's UDict (jp.ac.tokushima_u.db.utlf.content): a tree of keyed nodes,
 * each node holding a list of values and its child nodes. */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UDict extends UObject {
	public static class Node {
		public final List<UObject> objects = new ArrayList<UObject>();
		public final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
		Node copy() {
			Node n = new Node();
			for ( UObject o : objects ) n.objects.add(o.duplicate());
			for ( Map.Entry<String, Node> e : nodes.entrySet() ) n.nodes.put(e.getKey(), e.getValue().copy());
			return n; } }
	final Node root = new Node();
	public Node getRoot() { return root; }

	synchronized Node node(UPath p, boolean make) {
		Node n = root;
		for ( String k : p.keys ) {
			Node c = n.nodes.get(k);
			if ( c == null ) {
				if ( !make ) return null;
				n.nodes.put(k, c = new Node()); }
			n = c; }
		return n; }
	public <T extends UObject> List<T> getNodeObjectList(Class<T> c, UPath p) {
		List<T> l = new ArrayList<T>();
		Node n = node(p, false);
		if ( n != null )
			synchronized ( this ) {
				for ( UObject o : n.objects ) if ( c.isInstance(o) ) l.add(c.cast(o)); }
		return l; }
	public UObject getNodeObject(UPath p) {
		List<UObject> l = getNodeObjectList(UObject.class, p);
		return l.isEmpty() ? null : l.get(0); }
	public String getText(UPath p, String def) {
		UObject o = getNodeObject(p);
		return o == null ? def : o.getText(); }
	public boolean getBoolean(String key, boolean def) {
		String s = getText(new UPath(key), null);
		return s == null ? def : Boolean.parseBoolean(s.trim()); }
	// unique: leave out an object whose text and kind equal one already there
	public synchronized void addNodeObject(UPath p, UObject o, boolean unique) {
		Node n = node(p, true);
		if ( unique )
			for ( UObject x : n.objects )
				if ( x.getClass() == o.getClass() && x.getText().equals(o.getText()) ) return;
		n.objects.add(o); }
	public void addNodeObject(UPath p, UObject o) { addNodeObject(p, o, false); }
	public void addNodeObject(String key, UObject o, boolean unique) { addNodeObject(new UPath(key), o, unique); }
	public void addNodeObject(String key, UObject o) { addNodeObject(new UPath(key), o, false); }
	// drops the node and all below it
	public synchronized void removeObject(UPath p) {
		List<String> k = p.keys;
		if ( k.isEmpty() ) return;
		Node n = node(new UPath(k.subList(0, k.size() - 1).toArray(new String[0])), false);
		if ( n != null ) n.nodes.remove(k.get(k.size() - 1)); }
	public void removeObject(String key) { removeObject(new UPath(key)); }
	@Override public String getText() { return ""; }
	@Override public synchronized UObject duplicate() {
		UDict d = new UDict();
		Node c = root.copy();
		d.root.objects.addAll(c.objects);
		d.root.nodes.putAll(c.nodes);
		return withBasis(d); }
}
