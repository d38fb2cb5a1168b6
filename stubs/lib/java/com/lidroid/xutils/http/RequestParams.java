// Working replacement for xUtils 2 RequestParams: form fields and file/stream parts of a POST body.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    /** One body part: a text field (value set) or a file/stream part (value null). */
    public static class Part {
        public final String name;
        public final String value;
        public final File file;
        public final InputStream stream;
        public final String fileName;

        Part(String name, String value, File file, InputStream stream, String fileName) {
            this.name = name;
            this.value = value;
            this.file = file;
            this.stream = stream;
            this.fileName = fileName;
        }

        public boolean isFile() {
            return value == null;
        }

        public InputStream open() throws IOException {
            return new FileInputStream(file);
        }
    }

    private final List<Part> parts = new ArrayList<Part>();

    public void addBodyParameter(String name, String value) {
        parts.add(new Part(name, value == null ? "" : value, null, null, null));
    }

    public void addBodyParameter(String name, File file) {
        addBodyParameter(name, file, file.getName());
    }

    public void addBodyParameter(String name, File file, String fileName) {
        parts.add(new Part(name, null, file, null, fileName));
    }

    /** The stream is read whole when the request is sent, so length is not needed. */
    public void addBodyParameter(String name, InputStream stream, long length, String fileName) {
        parts.add(new Part(name, null, null, stream, fileName));
    }

    public List<Part> getParts() {
        return parts;
    }

    public boolean hasFiles() {
        for (Part p : parts) {
            if (p.isFile()) {
                return true;
            }
        }
        return false;
    }
}
