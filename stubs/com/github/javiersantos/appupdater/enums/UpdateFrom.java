// Stand-in for AppUpdater's UpdateFrom (the library is served only by JitPack, not reachable here).
package com.github.javiersantos.appupdater.enums;

/** Where the update information comes from: an XML file at a URL. */
public enum UpdateFrom {
    /**
     * This stub has only XML; the library also offers GITHUB, GOOGLE_PLAY, JSON and other sources.
     */
    XML
}
