package app.res;

/**
 * The ids of the plurals resources that the code uses: R.plurals under another name.
 */
public final class PluralIds {
    public static final int duration_hour = R.plurals.duration_hour;
    public static final int duration_minutes = R.plurals.duration_minutes;
    public static final int duration_seconds = R.plurals.duration_seconds;
    public static final int match_sync_changed_images = R.plurals.match_sync_changed_images;
    public static final int match_sync_changed_scores = R.plurals.match_sync_changed_scores;
    public static final int match_sync_changed_shooters = R.plurals.match_sync_changed_shooters;
    public static final int match_sync_changed_stages = R.plurals.match_sync_changed_stages;
    public static final int match_sync_deleted_shooters = R.plurals.match_sync_deleted_shooters;
    public static final int match_sync_many = R.plurals.match_sync_many;
    public static final int match_sync_new_categories = R.plurals.match_sync_new_categories;
    public static final int match_sync_new_checkins = R.plurals.match_sync_new_checkins;
    public static final int match_sync_new_classes = R.plurals.match_sync_new_classes;
    public static final int match_sync_new_divisions = R.plurals.match_sync_new_divisions;
    public static final int match_sync_new_scores = R.plurals.match_sync_new_scores;
    public static final int match_sync_new_shooters = R.plurals.match_sync_new_shooters;
    public static final int match_sync_new_stages = R.plurals.match_sync_new_stages;
    public static final int match_sync_new_warnings = R.plurals.match_sync_new_warnings;
    public static final int scores_edit_speak_alpha = R.plurals.scores_edit_speak_alpha;
    public static final int scores_edit_speak_apens = R.plurals.scores_edit_speak_apens;
    public static final int scores_edit_speak_apens_percent = R.plurals.scores_edit_speak_apens_percent;
    public static final int scores_edit_speak_bravo = R.plurals.scores_edit_speak_bravo;
    public static final int scores_edit_speak_charlie = R.plurals.scores_edit_speak_charlie;
    public static final int scores_edit_speak_delta = R.plurals.scores_edit_speak_delta;
    public static final int scores_edit_speak_mike = R.plurals.scores_edit_speak_mike;
    public static final int scores_edit_speak_npm = R.plurals.scores_edit_speak_npm;
    public static final int scores_edit_speak_ns = R.plurals.scores_edit_speak_ns;
    public static final int scores_edit_speak_ots = R.plurals.scores_edit_speak_ots;
    public static final int scores_edit_speak_procedural = R.plurals.scores_edit_speak_procedural;
    public static final int scores_squad_list_num_shooters = R.plurals.scores_squad_list_num_shooters;
}
