/*
 * Hands out the module's icons, which lie beside this class as resources.
 */
package org.ldautomation.ksenia.graphic.engine;

import javax.swing.Icon;
import org.openide.util.ImageUtilities;

public class KseniaGraphicProvider {

    private static final KseniaGraphicProvider instance = new KseniaGraphicProvider();

    public static KseniaGraphicProvider getDefault() {
        return instance;
    }

    /** The icon of that file name, or null when the module has none. */
    public Icon loadIcon(String name) {
        return ImageUtilities.loadImageIcon("org/ldautomation/ksenia/graphic/engine/" + name, false);
    }
}
