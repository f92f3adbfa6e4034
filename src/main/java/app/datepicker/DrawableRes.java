/*
 * Holds one fixed int constant per drawable name. Values ascend in the names' alphabetical order,
 * with gaps between many neighbors, and no two names share one. Being compile-time constants, they
 * are copied into reading classes, so a changed value needs those callers recompiled.
 */
package app.datepicker;

public final class DrawableRes {
    /**
     * The button_ pair is 2131165595 and 2131165596, and the dialog_ pair starts 362 higher.
     */
    public static final int button_background_dark = 2131165595;
    public static final int button_background_light = 2131165596;
    public static final int dialog_full_holo_dark = 2131165958;
    public static final int dialog_full_holo_light = 2131165959;
    public static final int done_background_color = 2131165962;
    public static final int done_background_color_dark = 2131165963;
    public static final int edit_text_holo_light = 2131165968;
    /**
     * The ic_backspace_ and ic_check_ icons form one gapless run of twelve, 2131166188 through
     * 2131166199, which continues to ic_clear_search_holo_light at 2131166200.
     */
    public static final int ic_backspace_dark = 2131166188;
    public static final int ic_backspace_disabled_dark = 2131166189;
    public static final int ic_backspace_disabled_light = 2131166190;
    public static final int ic_backspace_light = 2131166191;
    public static final int ic_backspace_normal_dark = 2131166192;
    public static final int ic_backspace_normal_light = 2131166193;
    public static final int ic_check_dark = 2131166194;
    public static final int ic_check_dark_disabled = 2131166195;
    public static final int ic_check_light = 2131166196;
    public static final int ic_check_light_disabled = 2131166197;
    public static final int ic_check_normal_dark = 2131166198;
    public static final int ic_check_normal_light = 2131166199;
    public static final int ic_clear_search_holo_light = 2131166200;
    /**
     * The four ic_recurrence_bubble_ values follow two skipped numbers, and ic_search_holo_light
     * comes right after them.
     */
    public static final int ic_recurrence_bubble_disabled = 2131166203;
    public static final int ic_recurrence_bubble_fill = 2131166204;
    public static final int ic_recurrence_bubble_outline = 2131166205;
    public static final int ic_recurrence_bubble_outline_disabled = 2131166206;
    public static final int ic_search_holo_light = 2131166207;
    public static final int item_background_holo_light = 2131166389;
    public static final int key_background_dark = 2131166390;
    public static final int key_background_light = 2131166391;
    /**
     * list_focused_holo sits 31 above key_background_light, and the later list_ values climb by
     * 12, 2, 1 and 1.
     */
    public static final int list_focused_holo = 2131166422;
    public static final int list_longpressed_holo_light = 2131166434;
    public static final int list_pressed_holo_light = 2131166436;
    public static final int list_selector_background_transition_holo_light = 2131166437;
    public static final int list_selector_disabled_holo_light = 2131166438;
    public static final int recurrence_bubble_fill = 2131166630;
    /**
     * The spinner_ values step by 2, 2, 3 and 2 from 2131167132, after a jump of 502 from
     * recurrence_bubble_fill.
     */
    public static final int spinner_background_holo_light = 2131167132;
    public static final int spinner_default_holo_light = 2131167134;
    public static final int spinner_disabled_holo_light = 2131167136;
    public static final int spinner_focused_holo_light = 2131167139;
    public static final int spinner_pressed_holo_light = 2131167141;
    /**
     * The switch_ values mostly step by 2 from 2131167148 to 2131167165, with one step of 3 before
     * switch_thumb.
     */
    public static final int switch_bg_disabled_holo_light = 2131167148;
    public static final int switch_bg_focused_holo_light = 2131167150;
    public static final int switch_bg_holo_light = 2131167152;
    public static final int switch_thumb = 2131167155;
    public static final int switch_thumb_activated_holo_light = 2131167157;
    public static final int switch_thumb_disabled_holo_light = 2131167159;
    public static final int switch_thumb_holo_light_v2 = 2131167161;
    public static final int switch_thumb_pressed_holo_light = 2131167163;
    public static final int switch_track_holo_light = 2131167165;
    /**
     * The textfield_ and textview_ values run consecutively from 2131167187 to 2131167193, the
     * highest in the table.
     */
    public static final int textfield_activated_holo_light = 2131167187;
    public static final int textfield_default_holo_light = 2131167188;
    public static final int textfield_disabled_focused_holo_light = 2131167189;
    public static final int textfield_disabled_holo_light = 2131167190;
    public static final int textfield_focused_holo_light = 2131167191;
    public static final int textview_background_focus = 2131167192;
    public static final int textview_background_selector = 2131167193;
}
