/*
 * Builds one HTML page per person by gathering linked UTLF records from the personnel-affairs,
 * school-affairs and EDB systems, starting from any one of their identifiers. makePage resolves
 * the requested id and, for personnel or school records, first tries to return the page of a
 * linked EDB or personnel record. Otherwise it registers itself in the shared made_pages map and
 * lets collectUTLF follow references recursively into three per-system record lists.
 * Misc.propagate calls then merge fields into the page's dict, EDB persons also get their
 * organizations, and the page is written between open, contentsBegin/contentsEnd and close.
 * createDetail lays the records side by side, and its helpers replace repeated values with arrow
 * marks through a UContext.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.logistics.sa.StaffBook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbColumnCondition;
import jp.ac.tokushima_u.edb.EdbCondition;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.EdbTableCondition;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

/**
 * Instances are created only by makePage, since the constructor is private, and at most one page
 * is kept per identifier through made_pages.
 */
public class UTLFPerson extends HTMLPage {
    /**
     * Set by makePage to the EDB handed in, after the superclass was built with UTLFDirectory.edb.
     */
    EDB	edb;
    String title;
    String getTitle(){return(title);}

    /**
     * The @.-prefixed paths are the ones read from EDB-system records in collectUTLF, makePage and
     * createDetail; the plain ones are read from personnel and school records.
     */
    static final UPath	Path_at_EID = new UPath("@.EID");
    static final UPath	Path_at_MAP = new UPath("@.MAP");
    static final UPath	Path_at_CAPTION = new UPath("@.CAPTION");
    static final UPath	Path_at_Birthday = new UPath("@.birthday");
    static final UPath	Path_at_PersonnelNumber = new UPath("@.personnelnumber");
    static final UPath	Path_at_SAStaffID = new UPath("@.sastaffid");
    static final UPath	Path_at_RID = new UPath("@.gasr");
    static final UPath	Path_at_AITUID = new UPath("@.aituid");
    /**
     * Key under which getDictIDArray and the propagate calls place references.
     */
    static final UPath	Path_ID = new UPath("ID");
    static final UPath	Path_EID = new UPath("EID");
    static final UPath	Path_PID = new UPath("PID");
    static final UPath	Path_StaffID = new UPath("StaffID");
    static final UPath	Path_RID = new UPath("E-RAD");

    /**
     * The record the page was requested for; its title becomes the page title.
     */
    UTLF utlf;
    /**
     * First record found for each system. personLinkToEID picks its layout on whether utlf_EID is
     * null.
     */
    UTLF utlf_EID = null;
    private UTLF utlf_PID = null;
    private UTLF utlf_StaffID = null;
    /**
     * Every record collected per system, in discovery order; the contains checks in collectUTLF
     * and makePage keep one record object from being added twice.
     */
    List<UTLF> utlf_EIDs = new ArrayList<>();
    List<UTLF> utlf_PIDs = new ArrayList<>();
    List<UTLF> utlf_StaffIDs = new ArrayList<>();
    /**
     * A set, so the same identifier reached through several records is stored once.
     */
    Set<UTLFId> IDs = new HashSet<>();
    /**
     * True as soon as any collected identifier passes Misc.isEDBID; false for an empty set.
     */
    boolean hasEID(){
	for(UTLFId id : IDs){
	    if(Misc.isEDBID(id)) return(true);
	}
	return(false);
    }

    /**
     * The name comes from title, which stays null until open has run. Entries follow HashSet
     * iteration order, which is unspecified.
     */
    UDict getDictIDArray(){
	UDict	d = new UDict();
	d.addNodeObject("Name",new UString(getTitle()));
	for(UTLFId id : IDs){
	    d.addNodeObject(Path_ID,new UReference(id));
	}
	return(d);
    }

    /**
     * Merged view of the person, filled by the propagate calls and the organization loop in
     * makePage, and read by the createDetail rows that span every column.
     */
    UDict dict = new UDict();
    /**
     * Receives only the EDB person looked up in makePage's EDB branch.
     */
    EdbCatalogue ca_person = new EdbCatalogue();

    String dirpath;
    Set<String> affiliation = new HashSet<>();
    void addAffiliation(String org){
	affiliation.add(org);
    }
    @Override
    File getPath(){return(path);}
    /**
     * dirpath is the URL-encoded id, the same name the constructor passes to the superclass, so
     * the link and the written file agree.
     */
    String getPathForURL(){return("person/"+dirpath+".html");}
    private UTLFPerson(EDB edb, String dir){
	super(edb,null,"person",dir+".html");
	dirpath = dir;
    }

    @Override
    public boolean open(String title){
	// Stored before super.open so getTitle already returns it while the page is being opened.
	this.title=title;
	return(super.open(title));
    }

    @Override
    public boolean close(){
	return(super.close());
    }

    /**
     * With an EDB record present, the container gets four cells: personnel and school buttons
     * built from the references at @.personnelnumber and @.sastaffid, one EDB button per EDB
     * record, and the @.gasr references as small text. Without one it gets three cells with one
     * button per collected record of each system. Empty cells are still added so each system keeps
     * its position in the row. A UTLFException is printed, and the cells built before it are
     * returned.
     */
    EdbDoc.Container personLinkToEID(){
	EdbDoc.Container container = new EdbDoc.Container();

	try {
	    if(utlf_EID!=null){
		UDict	d = null;
		List<UReference> ua;
		if(utlf_EID!=null) d = utlf_EID.getContentDict();
		EdbDoc.Container	cell;
		
		cell = EdbDoc.createCell();
		if(d!=null && (ua=d.getNodeObjectList(UReference.class,Path_at_PersonnelNumber))!=null){
		    cell.add(Misc.createUTLFButton("人事",ua,utlf_PID));
		}
		container.add(cell);
		
		cell = EdbDoc.createCell();
		if(d!=null && (ua=d.getNodeObjectList(UReference.class,Path_at_SAStaffID))!=null){
		    cell.add(Misc.createUTLFButton("学務",ua,utlf_StaffID));
		}
		container.add(cell);
		
		cell = EdbDoc.createCell();
		// delim is blank before the first item and a newline afterwards, so two EDB records give
		// blank, button 1, newline, button 2.
		EdbDoc.Content delim = EdbDoc.Text.Blank;
		for(UTLF u : utlf_EIDs){
		    cell.add(delim,Misc.createUTLFButton("EDB",new UTLFId(u.getID()),u));
		    delim = EdbDoc.Text.NewLine;
		}
		container.add(cell);
		
		cell = EdbDoc.createCell();
		if(d!=null && (ua=d.getNodeObjectList(UReference.class,Path_at_RID))!=null){
		    delim = EdbDoc.Text.Blank;
		    for(UReference o:ua){
			EdbDoc.Container	con = new EdbDoc.Text(o.getText()).add(EdbDoc.TextSize.p90);
			// When a reference has a basis URI, it is shown as the item's title attribute, a hover
			// text.
			URI			basis = o.getBasis();
			if(basis != null){
			    con.add(HTML.Attr.v_title(basis.toString()));
			}
			cell.add(delim,con);
			delim = EdbDoc.Text.NewLine;
		    }
		}
		container.add(cell);
	    } else {
		EdbDoc.Container	cell;
		EdbDoc.Content		delim;
		
		cell = EdbDoc.createCell();
		delim = EdbDoc.Text.Blank;
		for(UTLF u : utlf_PIDs){
		    cell.add(delim,Misc.createUTLFButton("人事",new UTLFId(u.getID()),u));
		    delim = EdbDoc.Text.NewLine;
		}
		container.add(cell);
		
		cell = EdbDoc.createCell();
		delim = EdbDoc.Text.Blank;
		for(UTLF u : utlf_StaffIDs){
		    cell.add(delim,Misc.createUTLFButton("学務",new UTLFId(u.getID()),u));
		    delim = EdbDoc.Text.NewLine;
		}
		container.add(cell);

		cell = EdbDoc.createCell();
		delim = EdbDoc.Text.Blank;
		for(UTLF u : utlf_EIDs){
		    cell.add(delim,Misc.createUTLFButton("EDB",new UTLFId(u.getID()),u));
		    delim = EdbDoc.Text.NewLine;
		}
		container.add(cell);
	    }
	} catch(UTLFException ex) {
	    System.err.println(ex);
	}
	
	return(container);
    }

    /**
     * Renders every object found at p in d. References become links whose target depends on their
     * system id, and other objects become text. A reference from any other system, or one whose id
     * throws UTLFException, leaves an empty item. makePage's detail table uses this for the dict
     * rows that span all columns.
     */
    static EdbDoc.Container createDetailSub(UDict d, UPath p, boolean printBasis){
	EdbDoc.Container container = new EdbDoc.Container();
	List<UObject>	ua;
	if(d!=null && (ua=d.getNodeObjectList(UObject.class,p))!=null){
	    // Null for the first item, so nothing precedes it; later items are separated by newlines.
	    EdbDoc.Content	delim = null;
	    for(UObject o:ua){
		container.add(delim);
		EdbDoc.Container	con = new EdbDoc.Container();
		if(o.isReference()){
		    String id = Misc.referenceToID(o.getText());
		    try {
			String system = (new UTLFId(o.getText())).getSystemId();
			if(system.equals(Misc.PersonnelAffairs_ID)){
			    con.add((new EdbDoc.Text(id))
				    .linkTo("/cgi-bin/rep-print?ID="+o.getText(),HTML.Attr.Target_blank));
			} else if(system.equals(Misc.SchoolAffairs_ID)){
			    con.add((new EdbDoc.Text(id))
				    .linkTo("/cgi-bin/rep-print?ID="+o.getText(),HTML.Attr.Target_blank));
			} else if(system.equals(Misc.EDB_ID)){
			    con.add((new EdbDoc.Text(id))
				    .linkTo(EDB.createWebBrowserURL(new EdbEID(TextUtility.textToInteger(id))).toString(),
					    HTML.Attr.v_target(system)));
			}
		    } catch(UTLFException e){}
		} else {
		    // For either birth-date path the stored value is not printed; the fixed text Y/M/D is
		    // written instead.
		    if(UTLFPerson.birthDatePath1.compareTo(p)==0 || UTLFPerson.birthDatePath2.compareTo(p)==0){
			con.addText("Y/M/D");
		    } else {
			con.addText(o.getText());
		    }
		}
		URI basis = o.getBasis();
		// With printBasis, the item is wrapped in a block whose title attribute shows the basis
		// URI on hover.
		if(printBasis && basis != null) {
		    con = EdbDoc.createBlock(HTML.Attr.v_title(basis.toString())).add(con);
		}
		container.add(con);
		delim = HTML.Text.NewLine;
	    }
	}
	return(container);
    }

    /**
     * Works like createDetailSub but compares the values with uctxt.prev_ua. If they match the
     * previous column, only an arrow is returned: a bold red one when idx is 0, a plain one
     * otherwise. If they differ and idx is not 0, the whole output is set bold red after
     * rendering.
     */
    static EdbDoc.Container personDetailSub2(UDict d, UPath p, UContext uctxt, int idx, boolean printBasis){
	EdbDoc.Container container = new EdbDoc.Container();
	UArray ua;
	boolean doCheck = false;
	if(d!=null && (ua=new UArray(d.getNodeObjectList(UObject.class,p)))!=null){
	    if(uctxt != null && uctxt.prev_ua != null){
		if(uctxt.prev_ua.equivalentTo(ua)){
		    if(idx == 0){
			container.add((new EdbDoc.Text("⬆")).enclosedBy(EdbDoc.CT.Block,EdbDoc.TextWeight.Bold).fgc("red"));
		    } else {
			container.addText("↑");
		    }
		    return(container);
		} else {
		    if(idx != 0) doCheck = true;
		}
	    }
	    EdbDoc.Content	delim = null;
	    for(UObject o:ua){
		container.add(delim);
		EdbDoc.Container	con = new EdbDoc.Container();
		if(o.isReference()){
		    String id = Misc.referenceToID(o.getText());
		    try {
			String system = (new UTLFId(o.getText())).getSystemId();
			if(system.equals(Misc.PersonnelAffairs_ID)){
			    con.add((new EdbDoc.Text(id))
				    .linkTo("/cgi-bin/rep-print?ID="+o.getText(),HTML.Attr.Target_blank));
			} else if(system.equals(Misc.SchoolAffairs_ID)){
			    con.add((new EdbDoc.Text(id))
				    .linkTo("/cgi-bin/rep-print?ID="+o.getText(),HTML.Attr.Target_blank));
			} else if(system.equals(Misc.EDB_ID)){
			    con.add((new EdbDoc.Text(id))
				    .linkTo(EDB.createWebBrowserURL(new EdbEID(TextUtility.textToInteger(id))).toString(),
					    HTML.Attr.v_target(system)));
			}
		    } catch(UTLFException e){}
		} else {
		    if(UTLFPerson.birthDatePath1.compareTo(p)==0 || UTLFPerson.birthDatePath2.compareTo(p)==0){
			con.addText("Y/M/D");
		    } else {
			con.addText(o.getText());
		    }
		}
		URI basis = o.getBasis();
		if(printBasis && basis != null) {
		    con = EdbDoc.createBlock(HTML.Attr.v_title(basis.toString())).add(con);
		}
		container.add(con);
		delim = HTML.Text.NewLine;
	    }

	    // Only a non-empty array replaces prev_ua, so an empty column does not break the
	    // comparison between its neighbours.
	    if(ua!=null && ua.size()>0 && uctxt!=null) uctxt.prev_ua=ua;
	    if(doCheck) container = container.enclosedBy(EdbDoc.CT.Block,EdbDoc.TextWeight.Bold).fgc("red");
	}
	return(container);
    }

    /**
     * These statics are initialized in textual order, and Path_at_Birthday is declared above, so
     * birthDatePath2 is not null when the renderers compare against it.
     */
    static UPath birthDatePath1 = Person.Path_Birthdate;
    static UPath birthDatePath2 = Path_at_Birthday;

    /**
     * Holds the last non-empty value array within one table row so the next column can be compared
     * against it.
     */
    static class UContext {
	UArray prev_ua;
    }
    
    /**
     * Renders the values at p for each record in ulist into one container. A record whose values
     * equal the previous non-empty array in uctxt shows a left arrow instead. Because createDetail
     * passes one uctxt to the personnel, school and EDB calls of a row, the comparison crosses
     * system columns. A null p gives an empty result. A UTLFException is printed for that record
     * and the others are still rendered.
     */
    static EdbDoc.Container createDetailUTLFs(List<UTLF> ulist, UPath p, boolean printBasis, UContext uctxt){
	EdbDoc.Container container = new EdbDoc.Container();

	// Returns before touching uctxt, so the next column compares against the one before this empty
	// list.
	if(ulist.size()==0) return(container);

	for(UTLF u : ulist){
	    try {
		UDict d = u.getContentDict();
		UArray ua = null;
		if(d != null && p != null && (ua=new UArray(d.getNodeObjectList(UObject.class,p)))!=null && ua.size()>0){
		    // Example: personnel name "A" sets prev_ua, and a school record whose name array is
		    // also "A" renders as ← instead of repeating the name.
		    if(uctxt != null && uctxt.prev_ua != null && uctxt.prev_ua.equivalentTo(ua)){
			container.addText("←");
			continue;
		    } else {
			EdbDoc.Content	delim = null;
			for(UObject o : ua){
			    container.add(delim);
			    EdbDoc.Container	con = new EdbDoc.Container();
			    if(o.isReference()){
				String id = Misc.referenceToID(o.getText());
				String system = (new UTLFId(o.getText())).getSystemId();
				if(system.equals(Misc.PersonnelAffairs_ID)){
				    con.add((new EdbDoc.Text(id))
					    .linkTo("/cgi-bin/rep-print?ID="+o.getText(),HTML.Attr.v_target(system)));
				} else if(system.equals(Misc.SchoolAffairs_ID)){
				    con.add((new EdbDoc.Text(id))
					    .linkTo("/cgi-bin/rep-print?ID="+o.getText(),HTML.Attr.v_target(system)));
				} else if(system.equals(Misc.EDB_ID)){
				    con.add((new EdbDoc.Text(id))
					    .linkTo(EDB.createWebBrowserURL(new EdbEID(TextUtility.textToInteger(id))).toString(),
						    HTML.Attr.v_target(system)));
				}
			    } else {
				// Birth dates from either path are shown as the fixed text YYYY-MM-DD rather than
				// the stored value.
				if(birthDatePath1.compareTo(p)==0 || birthDatePath2.compareTo(p)==0){
				    con.addText("YYYY-MM-DD");
				} else {
				    con.addText(o.getText());
				}
			    }
			    URI		basis = o.getBasis();
			    if(printBasis && basis!=null) con = EdbDoc.createBlock(HTML.Attr.v_title(basis.toString())).add(con);
			    container.add(con);
			    delim = HTML.Text.NewLine;
			}
		    }
		}

		// Skipped by the continue above, which is harmless because the matching array is already
		// equivalent to prev_ua.
		if(ua!=null && ua.size()>0 && uctxt!=null) uctxt.prev_ua=ua;
	    } catch(UTLFException ex) {
		System.err.println(ex);
	    }
	}
	return(container);
    }

    /**
     * Builds the comparison table. The header row has max(1,n) cells per system, so a system with
     * no records still gets a column. Per-record rows then show the personnel, school and EDB
     * values, and dict-based rows follow. With moreDetail the records' basis appears as hover text
     * and contact and link rows are added.
     */
    EdbDoc.Container createDetail(boolean moreDetail){
	EdbDoc.Container	body = EdbDoc.createTableBody();

	EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell(EdbDoc.CellType.Header));
	// The condition i<1 || i<psize runs max(1,psize) times: 0 records give 1 cell, 3 records give
	// 3.
	int psize = utlf_PIDs.size(); for(int i=0; i < 1 || i < psize; ++i) row.add(EdbDoc.createCell("人事").bgc(Misc.BGC_PA));
	int ssize = utlf_StaffIDs.size(); for(int i=0; i < 1 || i < ssize; ++i) row.add(EdbDoc.createCell("学務").bgc(Misc.BGC_SA));
	int esize = utlf_EIDs.size(); for(int i=0; i < 1 || i < esize; ++i) row.add(EdbDoc.createCell("EDB").bgc(Misc.BGC_EDB));
	body.add(row);

	// A fresh UContext per row keeps arrows from comparing values of different fields; rows given
	// null never show arrows.
	UContext uctxt = new UContext();
	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("氏名",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,PersonnelBook.Path_NameJa,moreDetail,uctxt)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,StaffBook.Path_NameJa,moreDetail,uctxt)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,Path_at_CAPTION,moreDetail,uctxt)).bgc(Misc.BGC_EDB));
	body.add(row);

	uctxt = new UContext();
	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("旧氏名",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,PersonnelBook.Path_OldName,moreDetail,null)).bgc(Misc.BGC_PA));
	// A null path yields an empty cell for a system that has no such field.
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,null,moreDetail,null)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,null,moreDetail,null)).bgc(Misc.BGC_EDB));
	body.add(row);

	uctxt = new UContext();
	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("氏名(読)",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,PersonnelBook.Path_NamePr,moreDetail,uctxt)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,StaffBook.Path_NamePr,moreDetail,uctxt)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,new UPath(Path_at_CAPTION,"Pronounce"),moreDetail,uctxt)).bgc(Misc.BGC_EDB));
	body.add(row);

	uctxt = new UContext();
	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("生年月日",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,PersonnelBook.Path_Birthdate,moreDetail,uctxt)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,StaffBook.Path_Birthdate,moreDetail,uctxt)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,Path_at_Birthday,moreDetail,uctxt)).bgc(Misc.BGC_EDB));
	body.add(row);

	uctxt = new UContext();
	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("ID",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,Path_PID,moreDetail,uctxt)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,Path_StaffID,moreDetail,uctxt)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,Path_at_EID,moreDetail,uctxt)).bgc(Misc.BGC_EDB));
	body.add(row);

	uctxt = new UContext();
	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("職名",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,new UPath("職名"),moreDetail,uctxt)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,new UPath("職種","職名"),moreDetail,uctxt)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,new UPath("@.title"),moreDetail,uctxt)).bgc(Misc.BGC_EDB));
	body.add(row);

	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("職種",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,new UPath("職種"),moreDetail,null)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,null,moreDetail,null)).bgc(Misc.BGC_SA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_EIDs,null,moreDetail,null)).bgc(Misc.BGC_EDB));
	body.add(row);

	row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	row.add(EdbDoc.createCell("所属",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Right}));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_PIDs,new UPath("所属"),moreDetail,null)).bgc(Misc.BGC_PA));
	row.add(EdbDoc.createCell(createDetailUTLFs(utlf_StaffIDs,new UPath("所属","FACULTY"),moreDetail,null)).bgc(Misc.BGC_SA));
	// EDB column count, at least 1, used as the span of the dict-based affiliation cell.
	int	csize = utlf_EIDs.size();
	if(csize==0)csize=1;
	row.add(EdbDoc.createCell(1,csize,createDetailSub(dict,new UPath("所属","EDB"),moreDetail)).bgc(Misc.BGC_EDB));
	body.add(row);

	if(moreDetail){
	    // Total column count across systems, each counted as max(1,n): 2 personnel, 0 school and 1
	    // EDB record give 2+1+1 = 4.
	    int		csize2 = 0;
	    csize = utlf_PIDs.size();
	    csize2 += (csize==0?1:csize);
	    csize = utlf_StaffIDs.size();
	    csize2 += (csize==0?1:csize);
	    csize = utlf_EIDs.size();
	    csize2 += (csize==0?1:csize);
	    csize = csize2;

	    row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	    row.add(EdbDoc.createCell("電話(外)",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.CellType.Header}));
	    row.add(EdbDoc.createCell(1,csize,createDetailSub(dict,new UPath("電話"),moreDetail)).bgc(Misc.BGC_EDB));
	    body.add(row);

	    row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	    row.add(EdbDoc.createCell("電話(内)",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.CellType.Header}));
	    row.add(EdbDoc.createCell(1,csize,createDetailSub(dict,new UPath("電話","内線"),moreDetail)).bgc(Misc.BGC_EDB));
	    body.add(row);

	    row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	    row.add(EdbDoc.createCell("電話(Fax)",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.CellType.Header}));
	    row.add(EdbDoc.createCell(1,csize,createDetailSub(dict,new UPath("電話","FAX"),moreDetail)).bgc(Misc.BGC_EDB));
	    body.add(row);

	    row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	    row.add(EdbDoc.createCell("E-mail",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.CellType.Header}));
	    row.add(EdbDoc.createCell(1,csize,createDetailSub(dict,new UPath("E-mail"),moreDetail)).bgc(Misc.BGC_EDB));
	    body.add(row);

	    row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left);
	    row.add(EdbDoc.createCell("Links",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.CellType.Header}));
	    EdbDoc.Container cell = EdbDoc.createCell(1,csize).bgc(Misc.BGC_EDB);
	    for(UTLF u:utlf_EIDs){
		// This local dict shadows the page's dict field inside the loop.
		UDict dict = u.getContentDict();
		if(dict==null) continue;
		UObject uo = dict.getNodeObject(Path_at_EID);
		if(uo==null) continue;
		EdbEID	eid = new EdbEID(TextUtility.textToInteger(Misc.referenceToID(uo.getText())));
		// Both buttons are added only for a valid EID; records without @.EID are skipped above.
		if(eid.isValid()){
		    cell.add(HTML.createInput_button(
			             (new EdbDoc.Text("→EDB")),
			             HTML.Attr.v_onclick("window.open('"+EDB.createWebBrowserURL(eid)+"','_blank');"),
			             EdbDoc.TextSize.p90));
		    cell.add(HTML.createInput_button(
			             (new EdbDoc.Text("→EdbClient")),
			             HTML.Attr.v_onclick("window.location='"+EDB.createEdbClientURL(eid)+"';;"),
			             EdbDoc.TextSize.p90));
		}
	    }
	    row.add(cell);
	    body.add(row);
	}

	return(EdbDoc.createTable(HTML.Attr.Width_p100).add(body));
    }

    /**
     * Follows every object at path in src and files each retrieved record under its system, then
     * recurses along that system's reference paths. Ids already mapped in made_pages, and ids
     * whose record cannot be retrieved, are skipped. Personnel records lose their history entry
     * before being stored. Callers must handle the SQL, I/O and UTLF exceptions.
     */
    private void collectUTLF(UTLF src, UPath path)
	throws UTLFException,SQLException,IOException {
	UDict d = src.getContentDict();
	if(d==null) return;
	for(UObject o : d.getNodeObjectList(UObject.class,path)){
	    if(made_pages.get(o.getText())!=null) continue;
	    UTLF u = Misc.retrieveUTLF(o.getText());
	    if(u==null) continue;
	    String system = (new UTLFId(o.getText())).getSystemId();
	    if(system.equals(Misc.PersonnelAffairs_ID)){
		// The first record seen is kept before the duplicate check, so this stays set even when
		// the list already has it.
		if(utlf_PID==null) utlf_PID = u;
		// A record already in the list is skipped before IDs and made_pages are updated.
		if(utlf_PIDs.contains(u)) continue;
		u.getContentDict().removeObject(PersonnelBook.Path_History);
		utlf_PIDs.add(u);
		collectUTLF(u,Path_EID); collectUTLF(u,Path_PID); collectUTLF(u,Path_StaffID);
	    } else if(system.equals(Misc.SchoolAffairs_ID)){
		if(utlf_StaffID==null) utlf_StaffID = u;
		if(utlf_StaffIDs.contains(u)) continue;
		utlf_StaffIDs.add(u);
		collectUTLF(u,Path_EID); collectUTLF(u,Path_PID); collectUTLF(u,Path_StaffID);
	    } else if(system.equals(Misc.EDB_ID)){
		if(utlf_EID==null) utlf_EID = u;
		if(utlf_EIDs.contains(u)) continue;
		utlf_EIDs.add(u);
		collectUTLF(u,Path_EID); collectUTLF(u,Path_at_MAP);
		collectUTLF(u,Path_at_SAStaffID); collectUTLF(u,Path_at_PersonnelNumber);
	    }
	    // Only references add to IDs, but made_pages is keyed by the object's text in every case,
	    // so later makePage calls for that id return this page.
	    if(o.isReference()) IDs.add(new UTLFId(o.asReference()));
	    made_pages.put(o.getText(),this);
	}
    }

    /**
     * Shared by all pages and threads. Each id absorbed into a page maps to that page, which is
     * how makePage returns one page for the several ids of a person.
     */
    private static Map<String,UTLFPerson> made_pages = Collections.synchronizedMap(new HashMap<>());

    public static UTLFPerson makePage(EDB ec, EdbEID eid){
	return(makePage(ec,eid.createLogisticsId()));
    }
    public static UTLFPerson makePage(EDB ec, UReference ur){
	return(makePage(ec,ur.getText()));
    }
    public static UTLFPerson makePage(EDB ec, UTLFId id){
	return(makePage(ec,id.toString()));
    }
    /**
     * Returns the cached page when the id is already mapped, and null when no record is found. A
     * personnel id defers to the page of its first EDB reference, and a school id to its first EDB
     * and then its first personnel reference. Example: a school record listing EDB id e returns
     * makePage(e) when that gives a page. Only when no redirect gives a page does this page
     * register itself and collect.
     */
    public static UTLFPerson makePage(EDB ec, String id){
	UTLFPerson page = made_pages.get(id);
	if(page!=null) return(page);
	page = new UTLFPerson(UTLFDirectory.edb,TextUtility.textURLEncode(id));
	EDB		edb;
	edb = page.edb = ec;
	EdbPerson p = null;
	try {
	    page.utlf = Misc.retrieveUTLF(id);
	    if(page.utlf==null) return(null);
	    String system = (new UTLFId(id)).getSystemId();
	    if(system.equals(Misc.PersonnelAffairs_ID)){
		UDict d = page.utlf.getContentDict();
		// The history entry is dropped before any path below reads this dict.
		d.removeObject("HISTORY");
		List<UObject> ua = d.getNodeObjectList(UObject.class,Path_EID);
		if(ua.size()>0){
		    UTLFPerson up = makePage(ec,ua.get(0).getText());
		    if(up!=null) return(up);
		}
		// Registered before collectUTLF, so references that lead back to this id are skipped
		// instead of being collected again.
		made_pages.put(id,page);
		page.utlf_PID=page.utlf; page.utlf_PIDs.add(page.utlf); page.IDs.add(new UTLFId(id));
		page.collectUTLF(page.utlf,Path_EID); page.collectUTLF(page.utlf,Path_PID);
		page.collectUTLF(page.utlf,Path_StaffID);
	    } else if(system.equals(Misc.SchoolAffairs_ID)){
		UDict d = page.utlf.getContentDict();
		List<UObject> ua = d.getNodeObjectList(UObject.class,Path_EID);
		if(ua.size()>0){
		    UTLFPerson up = makePage(ec,ua.get(0).getText());
		    if(up!=null) return(up);
		}
		ua = d.getNodeObjectList(UObject.class,Path_PID);
		if(ua.size()>0){
		    UTLFPerson up = makePage(ec,ua.get(0).getText());
		    if(up!=null) return(up);
		}
		made_pages.put(id,page);
		page.utlf_StaffID=page.utlf; page.utlf_StaffIDs.add(page.utlf); page.IDs.add(new UTLFId(id));
		page.collectUTLF(page.utlf,Path_EID); page.collectUTLF(page.utlf,Path_PID);
		page.collectUTLF(page.utlf,Path_StaffID);
	    } else if(system.equals(Misc.EDB_ID)){
		UDict d = page.utlf.getContentDict();
		made_pages.put(id,page);

		// The EDB id is turned into an EdbEID here. The person p found here decides later whether
		// organizations are listed and whether expanded EIDs are added.
		EdbEID	eid = new EdbEID(TextUtility.textToInteger(Misc.referenceToID(id)));
		p = edb.getPerson(eid);
		page.ca_person.add(eid,p);
		page.utlf_EID=page.utlf; page.utlf_EIDs.add(page.utlf); page.IDs.add(new UTLFId(id));
		page.collectUTLF(page.utlf,Path_EID);
		page.collectUTLF(page.utlf,Path_at_MAP);
		page.collectUTLF(page.utlf,Path_at_SAStaffID);
		page.collectUTLF(page.utlf,Path_at_PersonnelNumber);
		if(d!=null){
		    // @.gasr and @.aituid references go into IDs only; they are not followed as records.
		    for(UReference o1 : d.getNodeObjectList(UReference.class,Path_at_RID)){
			page.IDs.add(new UTLFId(o1));
		    }
		    for(UReference o1 : d.getNodeObjectList(UReference.class,Path_at_AITUID)){
			page.IDs.add(new UTLFId(o1));
		    }
		}
	    }

	    // Each propagate or propagateID call names a target path in page.dict, a record list and a
	    // source path. They run after collection so every gathered record can contribute.
	    Misc.propagate(page.dict,Path_ID,page.utlf_EIDs,Path_at_EID);
	    Misc.propagate(page.dict,Path_ID,page.utlf_EIDs,Path_at_PersonnelNumber);
	    Misc.propagate(page.dict,Path_ID,page.utlf_EIDs,Path_at_SAStaffID);
	    Misc.propagate(page.dict,Path_ID,page.utlf_EIDs,Path_at_RID);
	    Misc.propagate(page.dict,Path_ID,page.utlf_EIDs,Path_at_AITUID);

	    Misc.propagateID(page.dict,new UPath("職員番号"),page.utlf_EIDs,Path_at_PersonnelNumber);
	    Misc.propagateID(page.dict,new UPath("学務教員ID"),page.utlf_EIDs,Path_at_SAStaffID);
	    Misc.propagateID(page.dict,Path_EID,page.utlf_EIDs,Path_at_EID);
	    Misc.propagateID(page.dict,new UPath("研究者番号"),page.utlf_EIDs,Path_at_RID);

	    Misc.propagate(page.dict,new UPath("所属"),page.utlf_PIDs,new UPath("所属"));
	    Misc.propagate(page.dict,new UPath("所属","人事"),page.utlf_PIDs,new UPath("所属"));
	    Misc.propagate(page.dict,new UPath("所属","学務","FACULTY"),page.utlf_StaffIDs,new UPath("所属","FACULTY"));
	    Misc.propagate(page.dict,new UPath("所属","学務","DEPARTMENT"),page.utlf_StaffIDs,new UPath("所属","DEPARTMENT"));

	    Misc.propagate(page.dict,new UPath("氏名"),page.utlf_EIDs,Path_at_CAPTION);
	    Misc.propagate(page.dict,new UPath("氏名","EDB"),page.utlf_EIDs,Path_at_CAPTION);
	    Misc.propagate(page.dict,new UPath("氏名","人事"),page.utlf_PIDs,new UPath("個人"));
	    Misc.propagate(page.dict,new UPath("氏名","人事"),page.utlf_PIDs,PersonnelBook.Path_OldName);
	    Misc.propagate(page.dict,new UPath("氏名","学務"),page.utlf_StaffIDs,new UPath("NAME"));
	    Misc.propagate(page.dict,new UPath("氏名","EDB","読"),page.utlf_EIDs,new UPath("@.CAPTION","Pronounce"));
	    Misc.propagate(page.dict,new UPath("氏名","人事","読"),page.utlf_PIDs,PersonnelBook.Path_NamePr);
	    Misc.propagate(page.dict,new UPath("氏名","学務","読"),page.utlf_StaffIDs,StaffBook.Path_NamePr);

	    Misc.propagate(page.dict,new UPath("性別"),page.utlf_PIDs,PersonnelBook.Path_Sex);

	    Misc.propagate(page.dict,new UPath("職名"),page.utlf_PIDs,new UPath("職名"));
	    Misc.propagate(page.dict,new UPath("職名","人事"),page.utlf_PIDs,new UPath("職名"));
	    Misc.propagate(page.dict,new UPath("職名","人事(職種)"),page.utlf_PIDs,new UPath("職種"));
	    Misc.propagate(page.dict,new UPath("職名","学務"),page.utlf_StaffIDs,new UPath("職種","職名"));
	    Misc.propagate(page.dict,new UPath("職名","EDB"),page.utlf_EIDs,new UPath("@.title"));

	    Misc.propagate(page.dict,new UPath("電話"),page.utlf_EIDs,new UPath("@.phone"));
	    Misc.propagate(page.dict,new UPath("電話","内線"),page.utlf_EIDs,new UPath("@.phone2"));
	    Misc.propagate(page.dict,new UPath("電話","FAX"),page.utlf_EIDs,new UPath("@.fax"));

	    Misc.propagate(page.dict,new UPath("E-mail"),page.utlf_EIDs,new UPath("@.email"));

	    // Records reached through the person's expanded EIDs are added to utlf_EIDs and mapped to
	    // this page. This happens after the propagate calls, so they appear in the link row and
	    // detail columns but add nothing to dict.
	    if(p!=null){
		for(EdbEID e:p.getExpand()){
		    EdbTuple tuple = edb.getTuple(e);
		    if(tuple==null) continue;
		    String mid = tuple.createLogisticsId().toString();
		    page.IDs.add(new UTLFId(mid));
		    UTLF u = Misc.retrieveUTLF(mid);
		    if(u==null) continue;
		    if(page.utlf_EIDs.contains(u)) continue;
		    page.utlf_EIDs.add(u);
		    made_pages.put(mid,page);
		}
	    }

	    // If opening fails, the page is returned with nothing written.
	    if(!page.open(page.utlf.getTitle())) return(page);

	    EdbPrint		ep = page.ep;

	    page.contentsBegin();

	    if(p==null){
		ep.print(EdbDoc.createTable(HTML.Attr.Width_p100).add(page.personLinkToEID().enclosedBy(EdbDoc.CT.TableRow)));
	    } else {
		EdbEID		peid = p.eid();
		Set<EdbEID>	s_p = p.getExpand();

		// Selects organizations whose @.upper or EID is UTLFDirectory.topEID and whose @.member
		// condition is built from this person's EID.
		EdbTableCondition tcon = new EdbTableCondition(edb,"organization");
		tcon.addCondition(EdbCondition.applyLogic(edb,2,
							  EdbColumnCondition.createCondition(edb,"@.upper",UTLFDirectory.topEID),
							  EdbColumnCondition.createCondition(edb,"EID",UTLFDirectory.topEID)));
		tcon.addCondition(EdbColumnCondition.createCondition(edb,"@.member",peid,false));

		ep.print(EdbDoc.createTable(HTML.Attr.Width_p100).add(page.personLinkToEID().enclosedBy(EdbDoc.CT.TableRow)));
		// Closing and reopening the contents section puts the link table and the organization list
		// in separate sections.
		page.contentsEnd();
		page.contentsBegin();

		EdbCatalogue ca_org = edb.egLook(tcon);
		int size = ca_org.size();
		if(size > 0) {
		    EdbDoc.Container	listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
		    for (int i = 0; i < size; ++i) {
			EdbOrganization oo = edb.getOrganization(ca_org.eid(i));
			if (oo != null) {
			    boolean match = false;
			    for (EdbDatum datum : oo.members()) {
				// match is set before the period and top-organization filters, so the message
				// below is printed only when no member entry belongs to any of the person's
				// expanded EIDs.
				if (!datum.eidIsValid() ||  !s_p.contains(datum.eid())) continue;
				match = true;
				if (UTLFDirectory.pickupPeriod){
				    if(!datum.overlapPeriod(UTLFDirectory.periodFrom,UTLFDirectory.periodTo)) continue;
				} else {
				    if(!datum.atPresent()) continue;
				}

				if (!oo.isInsideOf(EDB.EID_MyOrganizationTop)) continue;

				boolean regular = false;
				// regular becomes true if any valid title entry is a regular teacher and falls
				// within the same period test as the membership.
				for (EdbDatum tdatum : datum.iterable("@.title")) {
				    if (tdatum.eidIsValid() &&
					edb.titleIsRegularTeacher(tdatum) &&
					(UTLFDirectory.pickupPeriod ?
					 tdatum.overlapPeriod(UTLFDirectory.periodFrom, UTLFDirectory.periodTo) : tdatum.atPresent())) {
					regular = true;
				    }
				}
				listing.add(EdbDoc.createListItem()
							.add(new EdbDoc.Text("@"),
							     ep.createContent(oo),
							     Misc.createLinkToEID(oo)));

				EdbCaption cap = oo.getCaption();
				// Dots in the caption are replaced by "|" before storage.
				String aff = cap.getMainJapanese().replaceAll("\\.","|");
				UObject	uo = new UString(aff);
				// utlf_EID is this page's own record, set in the EDB branch. Only the directly
				// matched organization carries this basis; the ancestors added below do not.
				uo.setBasis(page.utlf_EID.getAbout());
				page.dict.addNodeObject(new UPath("所属","EDB"),uo,true);
				if(regular){
				    page.dict.addNodeObject(new UPath("所属","EDB(本務)"),uo,true);
				}
				EdbOrganization ooo = oo;
				// Walks up the parent chain until it returns null, adding each ancestor's caption
				// under the same affiliation path.
				while((ooo=ooo.getParentOrganization())!=null){
				    cap = ooo.getCaption();
				    aff = cap.getMainJapanese().replaceAll("\\.","|");
				    uo = new UString(aff);
				    page.dict.addNodeObject(new UPath("所属","EDB"),uo,true);
				}
			    }
			    if(!match) System.err.println("PEID="+peid+", OEID="+oo.eid());
			}
		    }
		    ep.print(listing);
		}
	    }

	    // Printed after the organization loop, so the affiliation row includes the EDB
	    // organizations just added to dict.
	    ep.print(page.createDetail(true));

	    page.contentsEnd();

	    page.close();
	} catch(SQLException | UTLFException | IOException ex) {
	    System.err.println(ex);
	    // On failure the writer is closed and its temporary file removed. The page is still
	    // returned and stays mapped in made_pages if it was registered.
	    if(page.pw!=null){ page.pw.close(); page.tmpFile.delete(); }
	}
	return(page);
    }
}
