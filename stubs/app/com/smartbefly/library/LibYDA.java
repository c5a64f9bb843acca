/*
 * Stand-in for LibYDA, the maker's decoder of its .yda audio, which can't be had: the .yda format
 * is the maker's own. This stand-in reads a .yda file as the plain Ogg audio it wraps (the
 * stand-in content is made so): such a file is already decoded in place and gives 0; any other
 * file gives -1, as a file that can't be decoded.
 */
package com.smartbefly.library;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibYDA {

    private static final byte[] OGG_MAGIC = {'O', 'g', 'g', 'S'};

    public int DecryptYDA(String path) {
        byte[] head = new byte[OGG_MAGIC.length];
        try (InputStream in = new FileInputStream(path)) {
            if (in.read(head) != head.length) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        for (int i = 0; i < head.length; i++) {
            if (head[i] != OGG_MAGIC[i]) {
                return -1;
            }
        }
        return 0;
    }
}
