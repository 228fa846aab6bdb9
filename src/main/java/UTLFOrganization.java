/*
 * Wraps an EDB tuple as an HTML page titled by its Japanese caption, and collects a catalogue of
 * persons keyed by eid, merged from other catalogues, organizations or persons.
 */
import java.io.File;

import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

public class UTLFOrganization extends HTMLPage {
    EdbTuple subject;
    String title;
    EdbCatalogue ca_person = new EdbCatalogue();
    @Override
    File getPath() { return path; }

    public UTLFOrganization(EdbTuple s, String suffix, String fn) {
	// The page location is the tuple's XN, a slash, then its eid.
	super(s.getEDB(),suffix,s.getXN()+"/"+s.eid(),fn);
	subject = s;
    }
    public boolean open() {
	// Dots in the caption become "|" before it is used as the page title.
	title = subject.getCaption().getMainJapanese().replaceAll("\\.", "|");
	return super.open(title);
    }
    @Override
    public boolean close() {
	return super.close();
    }

    public void mergePerson(EdbCatalogue ca) {
	for(int i=0, size=ca.size(); i<size; i++) {
	    final EdbPerson p = (EdbPerson)ca.getObject(i);
	    // The first person added for an eid is kept; later entries with the same eid are skipped.
	    if(!ca_person.contains(p.eid())) {
		ca_person.add(p.eid(), p);
	    }
	}
    }
    public void mergePerson(UTLFOrganization p) {
	mergePerson(p.ca_person);
    }
    public void mergePerson(UTLFPerson p) {
	mergePerson(p.ca_person);
    }
}
