/*
 * Describes one page to paint: its painter, size, options, rotation, page number and deadline, all
 * fixed at construction. Through PageLayout it exposes only size and options, and isBefore tests
 * the deadline against a time the caller gives.
 */
package model;

public class Page implements PageLayout {
    public final PagePainter painter;
    public final Size size;
    public final Options options;
    public final int rotation;
    public final int pageNumber;
    public final long deadline;

    /**
     * deadline comes first here, unlike the field order. rotation and pageNumber are both ints, so
     * swapping them still compiles.
     */
    public Page(final long deadline, final PagePainter painter, final Size size, final Options options, final int rotation, final int pageNumber) {
        this.deadline = deadline;
        this.painter = painter;
        this.size = size;
        this.options = options;
        this.rotation = rotation;
        this.pageNumber = pageNumber;
    }

    @Override
    public Size getSize() {
        return this.size;
    }

    @Override
    public Options getOptions() {
        return this.options;
    }

    public PagePainter getPainter(){
        return painter;
    }

    public long getDeadline() {
        return deadline;
    }

    /**
     * The test is strict: with deadline 100, isBefore(100) is false and isBefore(101) is true.
     */
    public boolean isBefore(long time) {
        return deadline < time;
    }
}
