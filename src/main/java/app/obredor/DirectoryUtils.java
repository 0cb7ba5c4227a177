package app.obredor;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static file helpers for the app's folders. Directory helpers return null when the folder cannot be made,
 * copy helpers return false when a copy fails.
 */
public abstract class DirectoryUtils {
    // the folder name (or relative path) under parent, made if missing
    public static File getOrCreateDirectory(File parent, String name) {
        File directory = new File(parent, name);
        if (directory.isDirectory() || directory.mkdirs())
            return directory;
        return null;
    }

    // the folder relativePath under the shared external storage, made if missing
    public static File getPublicDirectory(String relativePath) {
        return getOrCreateDirectory(Environment.getExternalStorageDirectory(), relativePath);
    }

    // the entries of directory named *.extension, or all of them for "*"
    public static Collection<File> listFiles(File directory, String extension) {
        Collection<File> files = new ArrayList<>();
        File[] entries = directory.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (extension.equals("*") || entry.getName().endsWith("." + extension))
                    files.add(entry);
            }
        }
        return files;
    }

    // copies the file or folder at sourcePath into the folder destinationDirectory under the same name
    public static boolean copyFile(String sourcePath, String destinationDirectory) {
        File source = new File(sourcePath), destination = new File(destinationDirectory, source.getName());
        if (source.isDirectory()) {
            if (getOrCreateDirectory(destination.getParentFile(), destination.getName()) == null)
                return false;
            boolean copied = true;
            for (File entry : listFiles(source, "*"))
                copied &= copyFile(entry.getPath(), destination.getPath());
            return copied;
        }
        try {
            return copy(new FileInputStream(source), destination);
        } catch (IOException e) {
            return false;
        }
    }

    // writes the stream into the file destination and closes the stream
    public static boolean copy(FileInputStream input, File destination) {
        try (InputStream in = input; OutputStream out = new FileOutputStream(destination)) {
            write(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // extracts the zip file at zipPath into the folder destinationDirectory
    public static void unzip(String zipPath, String destinationDirectory) throws IOException {
        File destination = new File(destinationDirectory);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(destination, entry.getName());
                File directory = entry.isDirectory() ? file : file.getParentFile();
                if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
                    throw new IOException("can't make directory for " + entry.getName());
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        write(zip, out);
                    }
                }
            }
        }
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count > 0; count = in.read(buffer))
            out.write(buffer, 0, count);
    }
}
