// Stand-in for StreamUtil of the Jieli component library (com.jieli.component), which no registry
// serves.
package com.jieli.component.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StreamUtil {

    /** Opens the file, or returns null when it cannot be opened. */
    public static InputStream getFileInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
