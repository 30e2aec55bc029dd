package app.res;

/**
 * Integer ids for three menu resources, consecutive in declaration order.
 */
public final class MenuIds {
  public static final int popup_history = 2131558400;
  public static final int popup_review = 2131558401;
  public static final int shooter_list_menu = 2131558402;
}
