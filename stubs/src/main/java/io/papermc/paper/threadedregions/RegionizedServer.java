// Stand-in for Folia's server, written from this project's callers.
package io.papermc.paper.threadedregions;

/**
 * Present only on Folia: plug-ins check for this class by name. The stand-in's plug-in class
 * loader hides it unless the server runs with --folia.
 */
public final class RegionizedServer {
    private RegionizedServer() {
    }
}
