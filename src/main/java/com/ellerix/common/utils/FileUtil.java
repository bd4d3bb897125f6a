package com.ellerix.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.StreamUtils;

public class FileUtil {

    /**
     * Reads the text at a resource path: a bare path is read from the classpath, and file: or
     * classpath: prefixes are honoured.
     */
    public static String getReadFile(String path) throws IOException {
        try (InputStream in = new DefaultResourceLoader().getResource(path).getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }
}
