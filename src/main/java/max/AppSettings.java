/*
 * Holds two brand flags; isCdapEnabled reads cdapEnabled.
 */
package max;

/**
 * The brand's settings.
 */
public class AppSettings {
    public boolean voWifiClient;
    public boolean cdapEnabled;

    public boolean isCdapEnabled() {
        return cdapEnabled;
    }
}
