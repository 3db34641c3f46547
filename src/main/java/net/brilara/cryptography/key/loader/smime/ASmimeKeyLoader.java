package net.brilara.cryptography.key.loader.smime;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Stream;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.util.SmimeUtil;

/**
 * Abstract base class for loaders of S/MIME keys.
 *
 * @param <T> Type of the key
 * @param <U> Type of the identifier to load the key
 */
public abstract class ASmimeKeyLoader<T extends ACryptographyKey<?>, U> extends AKeyLoader<T, U> {

  /**
   * Defaults to false, so certificates must satisfy the critical extension check unless a caller
   * opts out.
   */
  private boolean ignoreCriticalExtension;


  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.SMIME;
  }


  /**
   * Gets the best S/MIME key. If there are multiple keys, the best is returned. If there is no key
   * found, an invalid key holding a validity will be returned.
   *
   * @param keys Stream of keys
   * @param certGetter Function to get certificate from key
   * @return Best key
   */
  protected T findBest(final Stream<T> keys, final Function<T, X509Certificate> certGetter) {
    // minBy keeps the smaller key; on a tie it keeps the first one, so stream order decides equal
    // keys.
    final BinaryOperator<T> minIssuedBy = BinaryOperator.<T>minBy((a, b) -> {
      int compared = a.compareTo(b);
      if (compared != 0) {
        return compared;
      }
      // Certificates are only compared for valid keys; invalid keys with equal ordering count as
      // equal.
      return a.isValid() ? SmimeUtil.getCertificateComparator().compare(certGetter.apply(a), certGetter.apply(b)) : 0;
    });
    // An empty stream gives an empty Optional, mapped below to a NOT_FOUND key rather than null.
    final Optional<T> key = keys.reduce(minIssuedBy);
    if (key.isPresent()) {
      return key.get();
    } else {
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
  }

  /**
   * Checks whether a certificate has to satisfy the critical extension as usage. See
   * {@link SmimeUtil#isCertCriticalExtensionSatisfied SmimeUtil.isCertCriticalExtensionSatisfied()}
   * for detail.<br>
   * If you set the instance variable {@link #isIgnoreCriticalExtension() isIgnoreCriticalExtension}
   * to true, the check is overwritten and every provided certificate will satisfy the requirement.
   *
   * @param cert Certificate
   * @return true, if critical extension is satisfied, otherwise false
   */
  protected boolean isCritExtensionSatisfied(final X509Certificate cert) {
    // The flag is checked first, so the certificate check is skipped entirely when ignoring.
    return isIgnoreCriticalExtension() || SmimeUtil.isCertCriticalExtensionSatisfied(cert);
  }


  /**
   * Checks whether the policy limitations (critical extension check) will be used or overwritten.
   *
   * @return true, if policies will be overwritten, otherwise false
   */
  public boolean isIgnoreCriticalExtension() {
    return ignoreCriticalExtension;
  }

  /**
   * Sets the flag to overwrite the policy limitations (critical extension check) will be used or
   * overwritten.
   *
   * @param ignoreCritExtension true, if policies will be overwritten, otherwise false
   */
  public void setIgnoreCriticalExtension(final boolean ignoreCritExtension) {
    this.ignoreCriticalExtension = ignoreCritExtension;
  }

}
