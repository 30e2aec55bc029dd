package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of match folders (.psc), result sites and exports.
 */
public class FileArchive {

    /**
     * Writes the named files of dir into a new zip at zipPath, each under its own name. Names
     * whose file is missing are left out.
     */
    public static void zipFiles(String dir, String[] names, String zipPath) throws IOException {
        File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zipFiles(dir, names, zos, "");
            zos.close();
        } finally {
            IoUtils.closeQuietly(zos);
        }
    }

    /** Adds the named files of dir to zos as prefix + name; the stream stays open. */
    public static void zipFiles(String dir, String[] names, ZipOutputStream zos, String prefix) throws IOException {
        for (String name : names) {
            File file = new File(dir, name);
            if (file.isFile()) {
                addFile(zos, file, prefix + name);
            }
        }
    }

    /** Writes everything under dir, subfolders included, into a new zip at zipPath. */
    public static void zipDirectory(String dir, String zipPath) throws IOException {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipPath));
            addDirectory(zos, new File(dir), "");
            zos.close();
        } finally {
            IoUtils.closeQuietly(zos);
        }
    }

    public static void addDirectory(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addDirectory(zos, file, prefix + file.getName() + "/");
            } else {
                addFile(zos, file, prefix + file.getName());
            }
        }
    }

    public static void addFile(ZipOutputStream zos, File file, String entryName) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            zos.putNextEntry(new ZipEntry(entryName));
            IoUtils.copyStream(in, zos);
            zos.closeEntry();
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /** Unpacks the zip at zipPath into destDir; with a filter only the entries it accepts. */
    public static void unzipFile(String zipPath, String destDir, FilenameFilter filter) throws IOException {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipPath));
            unzipStream(zis, destDir, filter);
        } finally {
            IoUtils.closeQuietly(zis);
        }
    }

    /** Unpacks every entry of zis into destDir, keeping the entries' folders; zis stays open. */
    public static void unzipStream(ZipInputStream zis, String destDir, FilenameFilter filter) throws IOException {
        File dest = new File(destDir);
        String destPath = dest.getCanonicalPath();
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File target = new File(dest, entry.getName());
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                throw new IOException("Zip entry outside destination folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else if (filter == null || filter.accept(dest, entry.getName())) {
                target.getParentFile().mkdirs();
                OutputStream out = null;
                try {
                    out = new FileOutputStream(target);
                    IoUtils.copyStream(zis, out);
                } finally {
                    IoUtils.closeQuietly(out);
                }
            }
            zis.closeEntry();
        }
    }
}
