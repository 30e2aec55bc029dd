/*
 * Holds integer ids for five array resources, consecutive in declaration order.
 */
package app.res;

public final class ArrayIds {
  public static final int dialogs_export_options = 2130903040;
  public static final int file_dialog_sort_options = 2130903041;
  public static final int picker_colors = 2130903042;
  public static final int results_list_export_options = 2130903043;
  public static final int results_list_share_posted_options = 2130903044;
}
