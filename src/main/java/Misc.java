/*
 * Shared helpers for building UTLF directory pages. The propagate methods copy values from one
 * UTLF record's content dictionary into another dictionary, tagging each copy with its source
 * record; propagateID first reduces reference strings to bare local ids using the referenceID
 * table. The button and block helpers produce HTML controls that rely on the blockonoff script
 * from setupJavaScript. retrieveUTLF resolves ids through UTLFDirectory.resolver with a shared
 * cache, so repeated lookups of one id hit the resolver once.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;

public class Misc {
    static String BGC_PA = "#ffe0ff";
    static String BGC_SA = "#e0ffff";
    static String BGC_EDB = "#ffffe0";

    /**
     * Copies every object under path src in u's content dictionary to path dst in dict, giving
     * each duplicate u's about-id as its basis; a null record or a record without a content
     * dictionary adds nothing.
     */
    public static void propagate(UDict dict, UPath dst, UTLF u, UPath src) {
	if(u == null) return;
	final UDict d = u.getContentDict();
	if(d == null) return;
	for(UObject uo : d.getNodeObjectList(UObject.class, src)) {
	    final UObject uoo = uo.duplicate();
	    uoo.setBasis(u.getAbout());
	    dict.addNodeObject(dst,uoo,true);
	}
    }
    /**
     * Applies the single-record form to each list element in order, skipping null elements through
     * that form's null check.
     */
    public static void propagate(UDict dict, UPath dst, List<UTLF> ulist, UPath src) {
	for(UTLF u : ulist) {
	    propagate(dict,dst,u,src);
	}
    }

    /**
     * Pairs a system id with a regex whose capture group 1 is the local id to extract.
     */
    static class ReferenceID {
	String system;
	String regex;
	Pattern pattern;
	ReferenceID(String rex, String sys) {
	    regex = rex;
	    system = sys;
	    pattern = Pattern.compile(regex);
	}
    }
    static final String EDB_ID = "EDB.db.tokushima-u.ac.jp";
    static final String ERAD_ID = "E-RAD.go.jp";
    static final String SchoolAffairs_ID = "SA.jim.tokushima-u.ac.jp";
    static final String PersonnelAffairs_ID = "PA.jim.tokushima-u.ac.jp";
    static final String FinancialAffairs_ID = "FA.jim.tokushima-u.ac.jp";

    // local-id patterns per system id; the first entry is used by isEDBID()
    static ReferenceID referenceID[] = {
	new ReferenceID("^EID=(.*)$", EDB_ID),
	new ReferenceID("^RID=(.*)$", ERAD_ID),
	new ReferenceID("^PID=(.*)$", PersonnelAffairs_ID),
	new ReferenceID("^SID=(.*)$", SchoolAffairs_ID),
	new ReferenceID("^StaffID=(.*)$", SchoolAffairs_ID),
	new ReferenceID("^Form=person/EID=(.*)$", EDB_ID),
	new ReferenceID("^Form=Person/PID=(.*)$", PersonnelAffairs_ID),
	new ReferenceID("^Form=学籍簿/SID=(.*)$", SchoolAffairs_ID),
	new ReferenceID("^Form=STAFF/StaffID=(.*)$", SchoolAffairs_ID),
    };
    /**
     * Only the first table entry is consulted, so "Form=person/EID=" ids under the same system do
     * not count as EDB ids here.
     */
    static boolean isEDBID(UTLFId uid) {
	final String sys = uid.getSystemId();
	if(!referenceID[0].system.equals(sys)) return false;
	final String lid = uid.getLocalId(referenceID[0].pattern, 1);
	if(lid != null) return true;
	return false;
    }
    /**
     * Same test as above for a reference; a reference that cannot be parsed into a UTLFId counts
     * as not an EDB id.
     */
    static boolean isEDBID(UReference r) {
	try {
	    final UTLFId uid = new UTLFId(r);
	    final String sys = uid.getSystemId();
	    if(!referenceID[0].system.equals(sys)) return false;
	    final String lid = uid.getLocalId(referenceID[0].pattern, 1);
	    if(lid != null) return true;
	    return false;
	} catch (UTLFException ex) {
	    return false;
	}
    }
    /**
     * Scans the table in order and, for each entry whose system matches, asks getLocalId for group
     * 1; e.g. system SchoolAffairs_ID with local part "StaffID=42" skips the "^SID=" entry and
     * yields "42".
     */
    static String referenceToID(String id) {
	try {
	    final UTLFId uid = new UTLFId(id);
	    final String sys = uid.getSystemId();
	    for(int i=0; i<referenceID.length; i++) {
		if(referenceID[i].system.equals(sys)) {
		    final String lid = uid.getLocalId(referenceID[i].pattern, 1);
		    if(lid != null) return lid;
		}
	    }
	    // An id with no matching entry, or one that fails to parse, maps to the empty string
	    // instead of null.
	    return "";
	} catch (UTLFException ex) {
	    System.err.println(ex);
	    return "";
	}
    }

    /**
     * Like propagate, but only UString values under src are taken, each converted to its bare
     * local id; values no pattern matches are still added as empty strings.
     */
    public static void propagateID(UDict dict, UPath dst, UTLF u, UPath src) {
	if(u == null) return;
	final UDict d = u.getContentDict();
	if(d == null) return;
	for(UString uo : d.getNodeObjectList(UString.class, src)) {
	    final UObject uoo = new UString(referenceToID(uo.getText()));
	    uoo.setBasis(u.getAbout());
	    dict.addNodeObject(dst,uoo,true);
	}
    }
    public static void propagateID(UDict dict, UPath dst, List<UTLF> ulist, UPath src) {
	for(UTLF u : ulist) {
	    propagateID(dict,dst,u,src);
	}
    }

    /**
     * Adds one button per reference, separated by line breaks, each opening rep-print for that
     * reference; all share one label ("name:title" when u exists, else name) and all are disabled
     * when u is null.
     */
    static EdbDoc.Content createUTLFButton(String name, List<UReference> ua, UTLF u) throws UTLFException {
	final boolean active = (u != null);
	final EdbDoc.Container container = new EdbDoc.Container();
	for(UReference o : ua) {
	    container.delimit(HTML.Text.NewLine).add(
						     HTML.createInput_button(
									     new EdbDoc.Text(u != null ? name+":"+u.getTitle() : name),
									     HTML.Attr.v_onclick("window.open('/cgi-bin/rep-print?ID="+o.getText()+"','_blank');"),
									     (active ? null : HTML.Attr.Disabled)
									     )
						     );
	}
	return container;
    }
    /**
     * Single-button form of the above, passing the id's string form to rep-print.
     */
    static EdbDoc.Content createUTLFButton(String name, UTLFId id, UTLF u) throws UTLFException {
	final boolean active = (u != null);
	final EdbDoc.Container container = new EdbDoc.Container();
	container.add(
		      HTML.createInput_button(
					      new EdbDoc.Text(u != null ? name+":"+u.getTitle() : name),
					      HTML.Attr.v_onclick("window.open('/cgi-bin/rep-print?ID="+id+"','_blank');"),
					      (active ? null : HTML.Attr.Disabled)
					      )
		      );
	return container;
    }
    /**
     * Three buttons for one EDB tuple: rep-print by its logistics id and the browser view in new
     * windows, and the EdbClient URL in the current window.
     */
    static EdbDoc.Content createLinkToEID(EdbTuple tuple) {
	final EdbEID eid = tuple.eid();
	return new EdbDoc.Container(
				    HTML.createInput_button(
							    new EdbDoc.Text("EDB:"+tuple.getCaption().getMainJapanese()),
							    HTML.Attr.v_onclick("window.open('/cgi-bin/rep-print?ID="+eid.createLogisticsId()+"','_blank');")
							    ),
				    HTML.createInput_button(
							    new EdbDoc.Text("EDB"),
							    HTML.Attr.v_onclick("window.open('"+EDB.createWebBrowserURL(eid).toString()+"','_blank');")
							    ),
				    HTML.createInput_button(
							    new EdbDoc.Text("EdbClient"),
							    HTML.Attr.v_onclick("window.location='"+EDB.createEdbClientURL(eid).toString()+"';")
							    )
				    );
    }
    /**
     * blockonoff toggles the element between hidden and shown and swaps the button's glyph to
     * match; it reads style.display, so blocks must start with an inline display style.
     */
    public static void setupJavaScript(EdbPrint ep) {
	ep.print(HTML.createJavaScript(
				       "function blockonoff(b, eid) {",
				       "	id = document.getElementById(eid);",
				       "	if(id.style.display == 'block'){",
				       "		id.style.display = 'none';",
				       "		b.value = '▶';",
				       "	} else {",
				       "		id.style.display = 'block';",
				       "		b.value = '▼';",
				       "	}",
				       "}"
				       )
		 );
    }
    /**
     * Starts with ▶ because blocks begin hidden; id must equal the id given to the matching block.
     */
    public static EdbDoc.Content createBlockOnOffButton(final String id) {
	return HTML.createInput_button(new EdbDoc.Text("▶"), HTML.Attr.v_onclick("blockonoff(this, '"+id+"');"), EdbDoc.TextSize.p90);
    }
    // without JavaScript the hidden div is closed and reopened as a visible one
    public static void blockOnOffBegin(EdbPrint ep, String id) {
	// Without JavaScript the noscript part closes this hidden div and opens a visible one with the
	// same id, so either way exactly one div is left open.
	ep.puts("<div id='"+id+"' style=\"display:none\">\n");
	ep.puts("<noscript>\n");
	ep.puts("</div>\n");
	ep.puts("<div id='"+id+"' style=\"display:block\">\n");
	ep.puts("</noscript>\n");
    }
    /**
     * Closes the one div left open by blockOnOffBegin; id is not used.
     */
    static void blockOnOffEnd(EdbPrint ep, String id) {
	ep.puts("</div>\n");
    }
    /**
     * Container form of blockOnOffBegin: con is placed after the noscript swap, and the
     * container's own closing tag ends whichever div is then open.
     */
    static EdbDoc.Container createBlockOnOffBody(String id, EdbDoc.Container con) {
	return new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.v_id(id),HTML.Style.Display_none).add(
									       new EdbDoc.RawText("<noscript>\n"),
									       new EdbDoc.RawText("</div>\n"),
									       new EdbDoc.RawText("<div id='"+id+"' style=\"display:block\">\n"),
									       new EdbDoc.RawText("</noscript>\n"),
									       con
									       );
    }
    /**
     * CSV output uses the MS932 encoding rather than the UTF-8 used for the pages.
     */
    public static PrintWriter openCSVWriter(File file) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
	return IOUtility.openPrintWriter(file,"MS932");
    }
    /**
     * Synchronized so several threads can share the cache; a null result is cached too, so an
     * unresolved id is not looked up again.
     */
    static Map<String,UTLF> cache = Collections.synchronizedMap(new HashMap<String,UTLF>());
    static Set<String> notfound = Collections.synchronizedSet(new HashSet<String>());
    // resolves an id, caching the result and following isExpressedBy references
    static UTLF retrieveUTLF(String id) throws UTLFException, IOException {
	// containsKey rather than a null test, so cached misses return null at once.
	if(cache.containsKey(id)) return cache.get(id);
	UTLF u = UTLFDirectory.resolver.resolve(new UTLFId(id));
	// The raw result is stored before the isExpressedBy step and replaced below by the final
	// record.
	cache.put(id, u);
	if(u == null && !notfound.contains(id)) {
	    notfound.add(id);
	    System.err.println("Not found : "+id);
	}
	// Follows the isExpressedBy chain recursively and caches the end record under the original id
	// as well, so later lookups skip the chain.
	if(u != null && u.getIsExpressedBy() != null) cache.put(id, u = retrieveUTLF(u.getIsExpressedBy().toString()));
	return u;
    }
}
