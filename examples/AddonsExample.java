/*
 * Runs the add-on and licence manager's jobs once from the command line and prints each result. It
 * builds the Spring context and takes both manager beans from it. It then prints the installed
 * add-ons, licence details, key hash and footers, installs the key given as the first argument,
 * verifies the cluster's servers, and prints the running mode and lockdown. Last it intercepts a
 * REST response for the path given as the second argument, and the try-with-resources then closes
 * the context.
 */
import java.util.Arrays;

import org.talleto.addon.AddonInfo;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.AddonsWebManager;
import org.talleto.addon.FooterMessage;
import org.talleto.spring.ArtifactoryApplicationContext;

/**
 * Does the calling server's part: starts the context on the home named by -Dartifactory.home and calls the
 * add-ons manager's jobs once. Arguments: a licence key and a request path.
 */
public class AddonsExample {

    /**
     * Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException before the
     * context starts.
     */
    public static void main(String[] args) throws Exception {
        String key = args[0];
        String path = args[1];
        // Refreshing the context needs -Dartifactory.home, else ArtifactoryHome.get throws
        // IllegalStateException.
        try (ArtifactoryApplicationContext context = new ArtifactoryApplicationContext()) {
            AddonsManager manager = context.getBean(AddonsManager.class);
            AddonsWebManager webManager = context.getBean(AddonsWebManager.class);
            for (AddonInfo addon : webManager.getInstalledAddons(null)) {
                System.out.println("Add-on " + addon.getAddonName() + ": " + addon.getAddonState());
            }
            System.out.println("Licence details: " + Arrays.toString(manager.getLicenseDetails()));
            System.out.println("Licence key hash: " + manager.getLicenseKeyHash());
            System.out.println("Footer: " + webManager.getFooterMessage(false));
            FooterMessage footer = webManager.getLicenseFooterMessage();
            System.out.println("Licence footer: " + (footer == null ? "none" :
                    footer.getKind() + " for " + footer.getVisibility() + ": " + footer.getText()));
            System.out.println("Install licence: " + manager.installLicense(key));
            System.out.println("Verify all servers: " + manager.verifyAllArtifactoryServers());
            System.out.println("Running mode: " + manager.getArtifactoryRunningMode());
            System.out.println("Lockdown: " + manager.lockdown());
            // The lambda is the response and prints what would be sent.
            manager.interceptRestResponse((status, reason, log) ->
                    System.out.println("Intercept " + path + ": " + status + " " + reason), path);
        }
    }
}
