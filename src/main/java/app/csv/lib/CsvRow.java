package app.csv.lib;

import java.util.List;

/** One record: its cells in order, unquoted. */
public class CsvRow {
    private final List<String> cells;

    public CsvRow(List<String> cells) {
        this.cells = cells;
    }

    public int size() {
        return cells.size();
    }

    public String get(int index) {
        return cells.get(index);
    }
}
