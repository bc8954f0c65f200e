/*
 * Indexes a fixed set of trusted CA certificates by subject name, so that the issuer of a
 * certificate can be found by its issuer name and then confirmed by checking the signature. The
 * constructor builds the index once, and findIssuer only reads it afterwards. Equality and hashing
 * both come from this index, so two cleaners with matching indexes compare equal.
 */
package certificate;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import lang.Preconditions;

public final class CaCertificateChainCleaner implements CertificateChainCleaner {
   /**
    * Maps each subject X500Principal to a LinkedHashSet of the certificates with that subject,
    * kept in argument order. Passing the same certificate twice leaves one entry in its set.
    */
   public final LinkedHashMap certsBySubject;

   public CaCertificateChainCleaner(X509Certificate... caCerts) {
      Preconditions.checkParameter("caCerts", caCerts);
      LinkedHashMap bySubject = new LinkedHashMap();
      int i = 0;

      for(int count = caCerts.length; i < count; ++i) {
         X509Certificate caCert = caCerts[i];
         X500Principal subject = caCert.getSubjectX500Principal();
         Preconditions.checkExpression("caCert.subjectX500Principal", subject);
         // Get-or-create: the first certificate with a subject makes its set, and later
         // certificates with an equal subject join that same set.
         Object existing = bySubject.get(subject);
         Object certs = existing;
         if (existing == null) {
            certs = new LinkedHashSet();
            bySubject.put(subject, certs);
         }

         ((Set)certs).add(caCert);
      }

      this.certsBySubject = bySubject;
   }

   // Returns the first trusted certificate whose key verifies the given certificate's signature
   @Override
   public final X509Certificate findIssuer(X509Certificate cert) {
      // Returns null at once when no trusted certificate has a subject equal to this certificate's
      // issuer name.
      Set issuers = (Set)this.certsBySubject.get(cert.getIssuerX500Principal());
      X509Certificate issuer = null;
      if (issuers != null) {
         Iterator iterator = issuers.iterator();

         while(iterator.hasNext()) {
            X509Certificate candidate = (X509Certificate)iterator.next();

            // Candidates are tried in insertion order. verify throws when the key does not match,
            // and the catch moves on to the next candidate, so the result stays null if none
            // verify.
            try {
               cert.verify(candidate.getPublicKey());
               issuer = candidate;
               break;
            } catch (Exception ignored) {
            }
         }
      }

      return issuer;
   }

   @Override
   public final boolean equals(Object other) {
      boolean same = true;
      boolean equal;
      if (other != this) {
         if (other instanceof CaCertificateChainCleaner) {
            other = (CaCertificateChainCleaner)other;
            equal = Preconditions.areEqual(((CaCertificateChainCleaner)other).certsBySubject, this.certsBySubject);
         } else {
            equal = false;
         }
      } else {
         equal = same;
      }

      return equal;
   }

   @Override
   public final int hashCode() {
      return this.certsBySubject.hashCode();
   }
}
