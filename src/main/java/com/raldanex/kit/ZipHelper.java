/*
 * Writes a file or a directory tree into a zip archive. ZipFolder opens the output and calls
 * ZipFiles. ZipFiles recurses with the parent directory fixed and the entry name growing by one
 * path segment per level.
 */
package com.raldanex.kit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    private static void ZipFiles(String filePath, String name, ZipOutputStream zipOut) throws IOException {
        if (zipOut == null)
            return;
        // filePath ends with a separator and name is the entry path relative to it, so joining
        // them gives the file on disk.
        File file = new File(filePath + name);
        if (file.isFile()) {
            ZipEntry entry = new ZipEntry(name);
            try (FileInputStream in = new FileInputStream(file)) {
                zipOut.putNextEntry(entry);
                int readLen;
                byte[] buffer = new byte[1024 * 1024 * 10];
                while ((readLen = in.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, readLen);
                }
            }
            // The input stream is closed before the entry is, and each file's bytes are copied in
            // chunks of up to 10 MiB.
            zipOut.closeEntry();
            return;
        }
        String fileList[] = file.list();
        // Only empty directories get an entry of their own, named with a trailing separator;
        // non-empty ones appear only through their children's paths.
        if (fileList.length <= 0) {
            ZipEntry entry = new ZipEntry(name + File.separator);
            zipOut.putNextEntry(entry);
            zipOut.closeEntry();
        }
        for (int i = 0; i < fileList.length; i++) {
            ZipFiles(filePath, name + "/" + fileList[i], zipOut);
        }
    }

    /**
     * The archive's top-level entry is srcFile's own name. Errors are only printed, so distFile
     * may be left incomplete; it is closed either way.
     */
    public static void ZipFolder(File srcFile, File distFile) {
        try (ZipOutputStream outStream = new ZipOutputStream(new FileOutputStream(distFile))) {
            ZipFiles(srcFile.getParent() + File.separator, srcFile.getName(), outStream);
            outStream.finish();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
