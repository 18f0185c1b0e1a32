package com.misalia.launcher.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text, stream and value helpers shared by both launchers.
 */
public final class Util
{
    /**
     * Parses "key=value" lines, split at the first '=' and trimmed; lines without '=' are skipped.
     * A repeated key keeps all its values in order, e.g. one "jar=" line per jar.
     */
    public static Map<String, List<String>> toKeyValues(String text)
    {
        Map<String, List<String>> keyValues = new LinkedHashMap<>();
        // Handles both "\n" and "\r\n". Empty text gives one empty line without '=', so the result
        // is an empty map.
        for (String line : text.split("\r?\n"))
        {
            int sepPos = line.indexOf('=');
            if (sepPos < 0)
            {
                continue;
            }
            // Both sides are trimmed: " jar = a.jar " gives key "jar" and value "a.jar".
            // LinkedHashMap keeps keys in the order they first appear.
            keyValues.computeIfAbsent(line.substring(0, sepPos).trim(), key -> new ArrayList<>())
                    .add(line.substring(sepPos + 1).trim());
        }
        return keyValues;
    }

    /**
     * Reads the whole text and closes the reader.
     */
    public static String read(Reader reader) throws IOException
    {
        // The reader is closed even when read throws.
        try (reader)
        {
            StringBuilder b = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            // read gives -1 only at the end. A 0 just loops again.
            while ((len = reader.read(buffer)) >= 0)
            {
                b.append(buffer, 0, len);
            }
            return b.toString();
        }
    }

    /**
     * Reads all bytes and closes the stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException
    {
        try (in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pipeLineWithoutClosing(in, out);
            return out.toByteArray();
        }
    }

    /**
     * Both streams stay open and belong to the caller. The flush pushes out anything the output
     * stream still buffers.
     */
    public static void pipeLineWithoutClosing(InputStream in, OutputStream out) throws IOException
    {
        in.transferTo(out);
        out.flush();
    }

    /**
     * Writes the arguments, each in double quotes, to a new temporary file that the java command
     * reads in its "@file" form, so that a process listing doesn't show them; a new temporary file
     * is its user's alone, and this one is deleted when the JVM ends.
     */
    public static File argumentFile(List<String> args)
    {
        StringBuilder b = new StringBuilder();
        for (String arg : args)
        {
            // Backslashes are doubled before quotes are escaped, so the backslash added before a
            // quote is not doubled again: a"b\ becomes "a\"b\\".
            b.append('"').append(arg.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"\n");
        }
        try
        {
            Path file = Files.createTempFile("fusionplace", ".args");
            // native.encoding exists from Java 17 on. Without it Charset.forName gets null and
            // throws.
            Files.writeString(file, b, Charset.forName(System.getProperty("native.encoding")));
            // Deletion happens only when the JVM ends normally, not when it is killed.
            file.toFile().deleteOnExit();
            return file.toFile();
        }
        catch (IOException e)
        {
            // Unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null-safe equality: eq(null, null) is true and eq(null, x) is false.
     */
    public static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static String maskNull(String s)
    {
        return s == null ? "" : s;
    }
}
