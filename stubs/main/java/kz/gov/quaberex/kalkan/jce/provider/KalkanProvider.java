// Stand-in for the bundled crypto library's JCE provider: every algorithm is BouncyCastle's.
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "KALKAN" provider: offers each BouncyCastle service (with its aliases) under its own name.
 */
public class KalkanProvider extends Provider {
    public KalkanProvider() {
        super("KALKAN", "1.0", "Kalkan provider (BouncyCastle algorithms)");
        Provider bc = new BouncyCastleProvider();
        Map<String, List<String>> aliases = new HashMap<>();
        for (String key : bc.stringPropertyNames()) {
            if (!key.startsWith("Alg.Alias.")) continue;
            String rest = key.substring("Alg.Alias.".length());
            int dot = rest.indexOf('.');
            String target = rest.substring(0, dot) + "." + bc.getProperty(key).toUpperCase();
            aliases.computeIfAbsent(target, k -> new ArrayList<>()).add(rest.substring(dot + 1));
        }
        for (Service s : bc.getServices()) {
            Service real = bc.getService(s.getType(), s.getAlgorithm());
            putService(new Delegate(this, real != null ? real : s, aliases.getOrDefault(
                    s.getType() + "." + s.getAlgorithm().toUpperCase(), new ArrayList<>())));
        }
    }

    /** A service of this provider whose instances come from the BouncyCastle service. */
    private static final class Delegate extends Service {
        private final Service bc;

        Delegate(Provider provider, Service bc, List<String> aliases) {
            super(provider, bc.getType(), bc.getAlgorithm(), bc.getClassName(), aliases, null);
            this.bc = bc;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return bc.newInstance(constructorParameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return bc.supportsParameter(parameter);
        }
    }
}
