package res;

/**
 * The ids of the menu resources that the code uses: R.menu under another name.
 */
public final class MenuRes {
    public static final int shooter_list_menu = R.menu.shooter_list_menu;
}
