package net.brilara.cryptography.connector;

import java.net.URI;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain JNDI connection to an LDAP server, with the base DN to search and an optional filter that
 * every user filter is combined with.
 */
public class LdapConnector {

	private static final Logger log = LoggerFactory.getLogger(LdapConnector.class);

	/** The URI of the server, for example "ldap://localhost:389". */
	private final String uri;

	/** The base DN to search. */
	private final String dn;

	/** The filter combined with each user filter, or null. */
	private final String filter;

	/** The context of the connection, null while not connected. */
	private DirContext context;

	public LdapConnector(final String uri, final String dn, final String filter) {
		this.uri = uri;
		this.dn = dn;
		this.filter = filter;
	}

	/**
	 * Connects to the server. The entries of the environment, for example a bind DN and password,
	 * are added to the JNDI environment.
	 */
	public void connect(final Map<String, String> environment) throws NamingException {
		final Hashtable<String, String> env = new Hashtable<>();
		// The LDAP context factory of the JDK.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, this.uri);
		if (environment != null) {
			// Caller entries go in after the defaults, so they can override the factory and the
			// URL.
			env.putAll(environment);
		}
		this.context = new InitialDirContext(env);
	}

	/**
	 * Closes the connection; does nothing while not connected.
	 */
	public void disconnect() {
		if (this.context != null) {
			try {
				this.context.close();
			} catch (final NamingException e) {
				log.warn("Could not close LDAP connection to " + this.uri + ". Error message: " + e.getMessage(), e);
			}
			// Reset even when close failed, so the connector always counts as disconnected
			// afterwards.
			this.context = null;
		}
	}

	/**
	 * Combines the user filter with the connector's filter, or returns it as it is where the
	 * connector has none.
	 */
	public String applyFilter(final String userFilter) {
		return this.filter == null || this.filter.isEmpty() ? userFilter : "(&" + this.filter + userFilter + ")";
	}

	public String getUri() {
		return this.uri;
	}

	public String getHost() {
		// Parsed on each call; a malformed URI throws IllegalArgumentException, and a URI without
		// a host gives null.
		return URI.create(this.uri).getHost();
	}

	public String getDn() {
		return this.dn;
	}

	public DirContext getContext() {
		return this.context;
	}

	@Override
	public String toString() {
		return "LdapConnector [uri=" + this.uri + ", dn=" + this.dn + ", filter=" + this.filter + "]";
	}
}
