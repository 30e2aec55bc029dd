// Stand-in for the ItemClickInActionModePolicy of the multi-choice stickylistheaders build the app
// was written against (no served stickylistheaders version has it): what a tap on a row does while
// rows are being selected.
package se.emilsjolander.stickylistheaders;

public enum ItemClickInActionModePolicy {
    /** The tap checks or unchecks the row. */
    SELECT,
    /** The tap goes to the adapter's item click listener, as outside a selection. */
    OPEN
}
