/*
 * Static helpers for copying, reading, writing and deleting files and streams, and for closing
 * resources while ignoring close errors. File-level methods open their own streams, pass them to
 * copyStream, and close them in finally blocks through closeQuietly; streams handed in by callers
 * are left open. Some methods turn failures into a return value (false or an empty string) or
 * ignore them, while others, such as copyFile and copyStream, let IOException propagate.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.zip.ZipFile;

/**
 * Helper methods for I/O
 */
public class IoUtils {
    /**
     * Sizes the char buffer in copyTextFile; copyStream uses its own fixed 2 KiB buffer instead.
     */
    public static int bufferSize = 8 * 1024;

    /**
     * Closes in argument order, and a failing close does not stop the next one, because
     * closeQuietly swallows its exceptions.
     */
    public static void closeBoth(Closeable left, Closeable right) {
        closeQuietly(left);
        closeQuietly(right);
    }

    public static void closeThree(Closeable a, Closeable b, Closeable c) {
        closeQuietly(a);
        closeQuietly(b);
        closeQuietly(c);
    }

    public static void closeAll(Closeable... list) {
        for (Closeable link : list)
            closeQuietly(link);
    }

    /**
     * If the source does not exist, nothing happens and the target is not touched. This method
     * closes the input stream, and copyStreamToFile closes the output.
     */
    public static void copyFile(File source, File target)
            throws IOException {
        if (source.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(source);
                copyStreamToFile(in, target);
            } finally {
                closeQuietly(in);
            }
        }
    }

    /**
     * The target is created or truncated. The input stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public static void copyStreamToFile(InputStream in, File target)
            throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copyStream(in, out);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Returns false on any exception. The writer is opened before the reader, so a missing source
     * still leaves the destination created and empty. Both sides use the platform default charset.
     */
    public static boolean copyTextFile(String pathSource, String pathDest) {
        FileWriter writer = null;
        FileReader reader = null;
        try {
            writer = new FileWriter(new File(pathDest));
            reader = new FileReader(new File(pathSource).getPath());
            char[] buffer = new char[bufferSize];
            int read;
            // A read returns -1 at end of input, which ends the loop.
            while ((read = reader.read(buffer)) > -1)
                writer.write(buffer, 0, read);
            writer.flush();
        } catch (Exception ex) {
            return false;
        } finally {
            closeBoth(writer, reader);
        }

        return true;
    }

    /**
     * Copies and loads a stream and writes its contents to an output stream
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Copies until read returns a negative count at end of stream, then flushes the output.
        // Neither stream is closed.
        int bytesRead;
        byte[] buffer = new byte[2 * 1024];
        while ((bytesRead = input.read(buffer)) >= 0) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
    }

    /**
     * Closes only the file stream it opens; the output stays open for the caller.
     */
    public static void copyFileToStream(String path, OutputStream output)
            throws IOException {
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(path);
            copyStream(fileInput, output);
        } finally {
            closeQuietly(fileInput);
        }
    }

    /**
     * Deletes only the contents of the path, never the path itself. If the path is a plain file,
     * list() returns null and nothing is deleted. Results from delete are not checked, so entries
     * that cannot be removed are skipped silently.
     */
    public static void deleteRecursively(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            String[] children = dir.list();
            if (children == null)
                return;
            for (int ii = 0; ii < children.length; ii++) {
                String newPath = path + "/" + children[ii];
                File temp = new File(newPath);
                // Anything that is not a regular file is emptied recursively first, so the later
                // delete can remove it.
                if (!temp.isFile())
                    deleteRecursively(newPath);

                temp.delete();
            }
        }
    }

    /**
     * Sizes the buffer from the file length cast to int and decodes with the default charset. Any
     * failure, including a missing file, yields "", so an empty result looks the same as an empty
     * file.
     */
    public static String readFileToString(File inFile) {
        DataInputStream dis = null;
        try {
            byte[] bytes = new byte[(int) inFile.length()];
            dis = new DataInputStream(
                    new FileInputStream(inFile));
            dis.readFully(bytes);

            return new String(bytes);
        } catch (Exception ex) {
            return "";
        } finally {
            closeQuietly(dis);
        }
    }

    /**
     * The argument is a file path. An empty file makes read return -1, which casts to a char other
     * than '{', so the result is false.
     */
    public static boolean startsWithBrace(String inFile) {
        Reader reader = null;
        try {
            reader = new FileReader(inFile);
            char value = (char) reader.read();
            return value == '{';
        } catch (Exception ex) {
            return false;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Reads and returns the entire contents of the input stream as a array of bytes.
     * The input stream is not closed by this method.
     *
     * @param input the stream to read from
     * @return the requested byte array
     * @throws IOException if an I/O error occurs
     */
    public static byte[] readStreamBytes(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyStream(input, bytes);
        return bytes.toByteArray();
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. Throws EOFException if
     * the stream ends before size bytes have arrived; with size 0 it returns an empty array
     * without reading.
     */
    public static byte[] readFully(final InputStream in, int size) throws IOException {
        byte[] output = new byte[size];
        for (int index = 0; index < size;) {
            int readCount = in.read(output, index, size - index);
            if (readCount < 0)
                throw new EOFException();
            index += readCount;
        }
        return output;
    }

    /**
     * Null contents writes nothing. Missing parent directories are created first. Write errors are
     * ignored, so the caller cannot tell whether the file was written.
     */
    public static void writeStringToFile(String name, String contents) {
        if (contents == null)
            return;

        File file = new File(name);
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        FileWriter fout = null;
        try {
            fout = new FileWriter(name);
            fout.write(contents);
            fout.flush();
        } catch (IOException ex) {
        } finally {
            closeQuietly(fout);
        }
    }


    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Null is skipped, and any exception thrown by close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeServerSocket(ServerSocket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeSocket(Socket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Has no null check, but the NullPointerException a null would raise is an Exception, so the
     * catch below swallows it too.
     */
    public static void closeSelector(Selector closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void closeZipFile(ZipFile closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same as readFileToString, so an unreadable file also gives "".
     */
    public static String readFile(String file) {
        return readFileToString(new File(file));
    }
}
