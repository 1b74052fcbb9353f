/*
 * A file filter that accepts exactly the files EpgXmltvStore.isBinFile accepts.
 */
package space.renlenia.player.data;

import java.io.File;
import java.io.FileFilter;

public final class XmltvFileFilter implements FileFilter {
    @Override
    public final boolean accept(File it) {
        return EpgXmltvStore.isBinFile(it);
    }
}
