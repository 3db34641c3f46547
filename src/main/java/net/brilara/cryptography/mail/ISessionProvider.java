/*
 * Functional source of the mail session that a handler works with.
 */
package net.brilara.cryptography.mail;

import jakarta.mail.Session;

@FunctionalInterface
public interface ISessionProvider {

	Session getSession();

}
