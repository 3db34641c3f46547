package net.brilara.cryptography.key.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Abstract key loader for LDAP.
 */
public abstract class ALdapLoader<T extends ICryptographyKey<?>> extends AKeyLoader<T, Pair<String, String>> {

	/** InfoData code in case no user was given to look up. */
	public static final int INFO_NO_USER_FILTER = 200;
	
	/** InfoData code in case a connection to an LDAP server was established. */
	public static final int INFO_LDAP_CONNECTED = 201;
	
	/** InfoData code in case a disconnect from an LDAP server was done. */
	public static final int INFO_LDAP_DISCONNECTED = 202;
	
	/** InfoData code in case a connection to an LDAP server failed. */
	public static final int INFO_LDAP_CONNECTION_ERROR = 203;
	
	/** InfoData code in case the expected user was found in LDAP. */
	public static final int INFO_USER_FOUND = 204;
	
	/** InfoData code in case no user was found in LDAP. */
	public static final int INFO_USER_NOT_FOUND = 205;

	/** The LDAP connector. */
	private final LdapConnector connector;
	
	/** The source to use for the key loaded. **/
	private EKeySource keySource;
	
	/** The environment to connect with, if any. */
	private Map<String, String> environment;
	
	public ALdapLoader(final LdapConnector connector) {
		this.keySource = EKeySource.STANDARD_LDAP;
		this.connector = connector;
		if (connector == null) {
			throw new IllegalArgumentException("LDAP connector must not be null.");
		}
	}
	
	@Override
	public T loadKey(final Pair<String, String> forId) {
		return super.loadKey(forId);
	}
	
	@Override
	protected T loadInternalKey(final Pair<String, String> forId) throws Exception {
		final Logger log = this.getLog();
		// A missing pair or a missing left part (the user filter) gives an ERROR key without
		// connecting. A null right part (the email) is passed through.
		if (forId == null || forId.getLeft() == null) {
			log.warn("No user filter given to look up key for in LDAP.");
			this.getInfoDataManager().send(new InfoData(INFO_NO_USER_FILTER));
			return this.getValidityKey(EKeyValidity.ERROR);
		}
		
		final String userFilter = forId.getLeft();
		final String email = forId.getRight();
		
		log.info("Looking up key for {} in LDAP.", userFilter);
		
		T key = null;
		boolean connected = false;
		LdapConnector connector = this.getConnector();
		try {
			// The inner catch separates connect failures, which return ERROR, from lookup
			// failures, which are rethrown with the filter in the message.
			try {
				log.debug("Connecting to LDAP server: {}", connector.getUri());
				connector.connect(this.createEnvironment());
			} catch (Exception e) {
				log.error("Could not connect to ldap at " + connector.getHost() + " because of exception. Error message: " + e.getMessage(), e);
				this.getInfoDataManager().send(new InfoData(INFO_LDAP_CONNECTION_ERROR, connector.getHost(), e));
				// The return runs through finally, so disconnect is also called after a failed
				// connect. INFO_LDAP_DISCONNECTED is not sent then, because connected is still
				// false.
				return this.getValidityKey(EKeyValidity.ERROR);
			}
			connected = true;
			this.getInfoDataManager().send(new InfoData(INFO_LDAP_CONNECTED, connector.getHost()));
			
			// The connection to LDAP is established successfully. Try to load a key.
			try {
				key = this.loadLdapKey(userFilter, email);
			} catch (Exception e) {
				// This rethrow reaches AKeyLoader.loadKey, which turns it into an ERROR key and
				// INFO_ERROR.
				throw new Exception("Error retrieving key for " + userFilter + " in LDAP. Error message: " + e.getMessage(), e);
			}
		} finally {
			// Always disconnect from LDAP.
			log.debug("Disconnecting from LDAP server.");
			if (connected) {
				this.getInfoDataManager().send(new InfoData(INFO_LDAP_DISCONNECTED, connector.getHost()));
			}
			// disconnect runs whether or not the connection succeeded, so the connector has to
			// accept being disconnected while it is not connected.
			connector.disconnect();
		}
		
		if (key == null) {
			key = this.getValidityKey(EKeyValidity.NOT_FOUND);
		}
		
		log.info("S/MIME certificate for {} in LDAP is: {}", userFilter, key.getKeyValidity());
		return key;
	}

	/**
	 * Method to be implemented that tries to load a key for the given user filter from an LDAP server.
	 * 
	 * @param userFilter
	 * @param email
	 * @return
	 * @throws Exception
	 */
	protected abstract T loadLdapKey(final String userFilter, final String email) throws Exception;
	
	/**
	 * Returns all {@link Attributes} for a dn and a filter from the given {@link DirContext}.
	 * 
	 * @param context Context to search in
	 * @param dn DN to look up
	 * @param filter Filter to look for
	 * @param attrNames Names of the attributes
	 * @param user User which is looked up
	 * @return Attributes
	 * @throws NamingException Naming exception
	 */
	protected List<Attributes> getAttributes(final DirContext context, final String dn, final String filter, final String[] attrNames, final String user) throws NamingException {
		final Logger log = this.getLog();
		log.debug("Looking up information at dn '{}'. Used filter: {}", dn, filter);
		
		// The search covers the whole subtree, has no result count limit (0), and has a time limit
		// of 10000 ms. Only attrNames are returned, and links are not dereferenced.
		final SearchControls searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 10000, attrNames, false, false);
		final List<Attributes> attributes = new ArrayList<>();
		try {
			// A null DN searches relative to the context's own base name.
			final NamingEnumeration<SearchResult> results = context.search(dn != null ? dn : "", filter, searchControl);
			while (results.hasMore()) {
				final SearchResult result = results.next();
				log.debug("Found user information at DN: {}", result.getNameInNamespace());
				attributes.add(result.getAttributes());
			}
		} catch (PartialResultException e) {
			if (!this.ignoreReferral(context)) {
				throw e;
			} else {
				log.info("Ignoring unprocessed continuation reference for dn '{}' with filter '{}'. Error message: {}", dn, filter, e.getMessage());
			}
		}
		
		// An empty list still counts as a normal result, reported as INFO_USER_NOT_FOUND and not
		// as an error.
		if (attributes.isEmpty()) {
			log.info("Could not find user {} in LDAP. Search query: {} {}", user, dn, filter);
			this.getInfoDataManager().send(new InfoData(INFO_USER_NOT_FOUND, user));
		} else {
			this.getInfoDataManager().send(new InfoData(INFO_USER_FOUND, user));
		}
		return attributes;
	}
	
	/**
	 * Ignore unresolved referrals to other LDAP servers.
	 * 
	 * @param context
	 * @return
	 */
	private boolean ignoreReferral(final Context context) {
		String referral;
		try {
			// If the environment cannot be read, referrals are not ignored, and the
			// PartialResultException is rethrown.
			referral = (String) context.getEnvironment().get(Context.REFERRAL);
		} catch (NamingException e) {
			this.getLog().error(e.getMessage(), e);
			return false;
		}
		return "ignore".equalsIgnoreCase(referral);
	}
	
	/**
	 * Creates an environment based on the one given.
	 * 
	 * @return
	 */
	protected Map<String, String> createEnvironment() {
		// The copy lets connect change its map without affecting the stored environment.
		final HashMap<String, String> map = new HashMap<String, String>();
		if (this.getEnvironment() != null) {
			map.putAll(this.getEnvironment());
		}
		return map;
	}
	
	@Override
	public EKeySource getKeySource() {
		return this.keySource;
	}
	
	/**
	 * Sets the key source.
	 * 
	 * @param keySource
	 */
	public void setKeySource(final EKeySource keySource) {
		// Null resets the source to STANDARD_LDAP, so getKeySource never returns null.
		this.keySource = keySource != null ? keySource : EKeySource.STANDARD_LDAP;
	}

	/**
	 * Returns the LDAP connector.
	 * 
	 * @return
	 */
	public LdapConnector getConnector() {
		return this.connector;
	}
	
	/**
	 * Returns the environment used by the LDAP client.
	 * 
	 * @return
	 */
	public Map<String, String> getEnvironment() {
		return this.environment;
	}

	/**
	 * Sets the environment that should be used by the LDAP client.
	 * 
	 * @param environment
	 */
	public void setEnvironment(final Map<String, String> environment) {
		this.environment = environment;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [connector=" + this.getConnector() + ", environment=" + this.getEnvironment() + "]";
	}
}
