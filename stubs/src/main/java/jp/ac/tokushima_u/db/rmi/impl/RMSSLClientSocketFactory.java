/* Plain stand-in for the EDB library's RMI over SSL client socket factory (jp.ac.tokushima_u.db.rmi.impl):
 * keeps the CA certificates, PKCS#12 key store, password file and CRL files it is given; no socket is made. */
package jp.ac.tokushima_u.db.rmi.impl;

import java.io.File;

public class RMSSLClientSocketFactory {
	static File[] caCerts, crlURLs;
	static File pkcs12, pass;
	public static void initialize(File[] ca, File p12, File pw, File[] crl) {
		caCerts = ca;
		pkcs12 = p12;
		pass = pw;
		crlURLs = crl; }
}
