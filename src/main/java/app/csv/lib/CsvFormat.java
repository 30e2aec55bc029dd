package app.csv.lib;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Comma-separated values as RFC 4180 has them: cells that hold a comma, a quote or a line break
 * are quoted, and a quote inside is doubled. Records end with CR LF; reading also takes a bare
 * LF or CR, and skips empty lines.
 */
public class CsvFormat {
    public static final CsvFormat STANDARD = new CsvFormat(',', '"', null);

    public final char delimiter;
    public final char quote;
    /** The header record a writer starts with, or null for none. */
    public final String[] header;

    public CsvFormat(char delimiter, char quote, String[] header) {
        this.delimiter = delimiter;
        this.quote = quote;
        this.header = header;
    }

    public Builder builder() {
        return new Builder(this);
    }

    /** Reads every record left in reader. */
    public CsvDocument parse(Reader reader) throws IOException {
        ArrayList<CsvRow> rows = new ArrayList<>();
        ArrayList<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean quoteClosed = false;
        boolean cellStarted = false;
        int c;
        while ((c = reader.read()) != -1) {
            if (quoted) {
                if (c == quote) {
                    quoted = false;
                    quoteClosed = true;
                } else {
                    cell.append((char) c);
                }
                continue;
            }
            boolean doubledQuote = quoteClosed && c == quote;
            quoteClosed = false;
            if (c == quote) {
                // A quote right after a closing quote is a quote inside the cell.
                if (doubledQuote) {
                    cell.append(quote);
                }
                quoted = true;
                cellStarted = true;
            } else if (c == delimiter) {
                cells.add(cell.toString());
                cell.setLength(0);
                cellStarted = true;
            } else if (c == '\n' || c == '\r') {
                if (cellStarted || cell.length() > 0 || !cells.isEmpty()) {
                    cells.add(cell.toString());
                    rows.add(new CsvRow(cells));
                    cells = new ArrayList<>();
                    cell.setLength(0);
                    cellStarted = false;
                }
            } else {
                cell.append((char) c);
                cellStarted = true;
            }
        }
        if (cellStarted || cell.length() > 0 || !cells.isEmpty()) {
            cells.add(cell.toString());
            rows.add(new CsvRow(cells));
        }
        return new CsvDocument(rows, reader);
    }

    /** A writer that starts with the header record, if this format has one. */
    public CsvWriter createWriter(Writer writer) throws IOException {
        CsvWriter csv = new CsvWriter(this, writer);
        if (header != null) {
            for (String name : header) {
                csv.writeCell(name);
            }
            csv.endRecord();
        }
        return csv;
    }

    public static class Builder {
        private final CsvFormat base;
        private String[] header;

        public Builder(CsvFormat base) {
            this.base = base;
            this.header = base.header;
        }

        public Builder withHeader(String... header) {
            this.header = header;
            return this;
        }

        public CsvFormat build() {
            return new CsvFormat(base.delimiter, base.quote, header);
        }
    }
}
