/*
 * Writes cells one at a time, with the delimiter before every cell but the first of a record;
 * endRecord writes CR LF and resets the flag, so the next cell starts a new record without a
 * delimiter.
 */
package app.csv.lib;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/** Writes records cell by cell; a null cell is written empty. */
public class CsvWriter implements Closeable, Flushable {
    private final CsvFormat format;
    private final Writer out;
    /**
     * True at the start of each record, so no delimiter goes before its first cell.
     */
    private boolean firstCell = true;

    public CsvWriter(CsvFormat format, Writer out) {
        this.format = format;
        this.out = out;
    }

    public void writeCell(Object value) throws IOException {
        if (!firstCell) {
            out.write(format.delimiter);
        }
        firstCell = false;
        String text = value == null ? "" : value.toString();
        // A cell is quoted only if it holds the delimiter, the quote, CR or LF; with a double
        // quote, He said "hi" is written as "He said ""hi""".
        if (text.indexOf(format.delimiter) >= 0 || text.indexOf(format.quote) >= 0
                || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            String q = String.valueOf(format.quote);
            out.write(q + text.replace(q, q + q) + q);
        } else {
            out.write(text);
        }
    }

    public void endRecord() throws IOException {
        out.write("\r\n");
        firstCell = true;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing also closes the Writer that was passed in.
        out.close();
    }
}
