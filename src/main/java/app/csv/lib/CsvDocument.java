/*
 * Pairs rows that are already parsed with the reader they came from: iteration walks the stored
 * list in order, and closing closes only the reader.
 */
package app.csv.lib;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/** The records read from one source; closing it closes the source. */
public class CsvDocument implements Iterable<CsvRow>, Closeable {
    private final List<CsvRow> rows;
    private final Reader source;

    public CsvDocument(List<CsvRow> rows, Reader source) {
        this.rows = rows;
        this.source = source;
    }

    @Override
    public Iterator<CsvRow> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() throws IOException {
        // The rows stay readable after close, since they are held in memory.
        source.close();
    }
}
