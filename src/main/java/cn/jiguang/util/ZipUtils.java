/*
 * Reads trimmed, non-blank lines from a stream and packs files or directory trees into one zip
 * archive. zip opens a single ZipOutputStream on the target and passes each input to addToZip.
 * addToZip recurses through directories, extending the entry name at each level, and copies each
 * regular file into its own entry. Charset names and the log tag come from `strings`, which the
 * static initializer fills.
 */
package cn.jiguang.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.jiguang.log.Logger;

public final class ZipUtils {

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[4];
        String encoded = "";
        int step = -1;
        int slot = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decoded;
            if (length == 1) {
                pos = 0;
                decoded = 0;
            } else {
                pos = 0;
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    int index = pos;
                    while (true) {
                        char ch = chars[index];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 6;
                                break;
                            case 1:
                                key = 1;
                                break;
                            case 2:
                                key = 124;
                                break;
                            case 3:
                                key = 50;
                                break;
                            default:
                                key = 18;
                                break;
                        }
                        chars[index] = (char) (key ^ ch);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        index = length;
                    }
                    decoded = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            table[slot] = value;
                            encoded = "";
                            step = 1;
                            slot = 2;
                            continue outer;
                        case 1:
                            table[slot] = value;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            table[slot] = value;
                            strings = table;
                            break outer;
                        default:
                            table[slot] = value;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }

    /**
     * Returns whatever lines were collected before any exception; the exception is logged under
     * strings[1] and not rethrown.
     */
    public static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> lines = new ArrayList<>();
        InputStreamReader inputReader = null;

        try {
            // An unsupported charset name in strings[0] throws at once and yields an empty list.
            inputReader = new InputStreamReader(inputStream, strings[0]);
            BufferedReader reader = new BufferedReader(inputReader, 2048);

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    // Closing the BufferedReader also closes inputReader and the caller's stream;
                    // the later close in finally then has no effect under the Closeable contract.
                    reader.close();
                    break;
                }

                // Trimming first means whitespace-only lines are dropped: "  a b " is kept as "a
                // b", "   " is skipped.
                line = line.trim();
                if (!"".equals(line)) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            Logger.info(strings[1], e.getMessage());
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        }

        return lines;
    }

    private static void addToZip(File file, ZipOutputStream zipOutputStream, String parentPath) throws IOException {
        // The separator is added only for a non-blank parent: parent "" and file "logs" give
        // "logs", and its child "a.txt" then gives "logs" + File.separator + "a.txt".
        String entryName = parentPath + (parentPath.trim().length() == 0 ? "" : File.separator) + file.getName();
        // The name is round-tripped through the bytes of charset strings[2], decoded as charset
        // strings[3].
        entryName = new String(entryName.getBytes(strings[2]), strings[3]);
        // Directories get no entry of their own, so an empty directory adds nothing to the
        // archive.
        if (!file.isDirectory()) {
            // A fresh 1 MiB buffer is allocated for every file.
            byte[] buffer = new byte[1048576];
            // The input stream is closed before flush and closeEntry run, even if reading throws.
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 1048576)) {
                zipOutputStream.putNextEntry(new ZipEntry(entryName));

                int count;
                while ((count = bis.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, count);
                }
            }
            zipOutputStream.flush();
            zipOutputStream.closeEntry();
        } else {
            // listFiles returns null for an unreadable directory or an I/O error, and such a
            // directory is skipped without error.
            File[] files = file.listFiles();
            if (files != null) {
                int childCount = files.length;

                for (int index = 0; index < childCount; ++index) {
                    // Each child uses this directory's full entry name as its parent, so nesting
                    // depth in the archive matches the file tree.
                    addToZip(files[index], zipOutputStream, entryName);
                }
            }
        }

    }

    public static void zip(Collection<File> files, File zipFile) throws IOException {
        // Closing the stream writes the archive's central directory; an IOException from addToZip
        // propagates after the stream is closed.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576))) {
            Iterator<File> iterator = files.iterator();

            // Entries appear in the collection's iteration order; two inputs that produce the same
            // entry name make putNextEntry throw a ZipException.
            while (iterator.hasNext()) {
                File file = iterator.next();
                addToZip(file, zos, "");
            }
        }
    }
}
