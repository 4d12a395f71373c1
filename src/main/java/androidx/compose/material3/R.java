package androidx.compose.material3;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }
        public static int EdgeToEdgeFloatingDialogWindowTheme = 2131296258;
        public static int EdgeToEdgeFloatingDialogTheme = 2131296257;
    }

    public static final class string {
        private string() {
        }
        public static int m3c_bottom_sheet_pane_title = 2131230739;
        public static int m3c_date_input_headline = 2131230740;
        public static int m3c_date_input_headline_description = 2131230741;
        public static int m3c_date_input_invalid_for_pattern = 2131230742;
        public static int m3c_date_input_invalid_not_allowed = 2131230743;
        public static int m3c_date_input_invalid_year_range = 2131230744;
        public static int m3c_date_input_label = 2131230745;
        public static int m3c_date_input_no_input_description = 2131230746;
        public static int m3c_date_input_title = 2131230747;
        public static int m3c_date_picker_headline = 2131230748;
        public static int m3c_date_picker_headline_description = 2131230749;
        public static int m3c_date_picker_navigate_to_year_description = 2131230750;
        public static int m3c_date_picker_no_selection_description = 2131230751;
        public static int m3c_date_picker_scroll_to_earlier_years = 2131230752;
        public static int m3c_date_picker_scroll_to_later_years = 2131230753;
        public static int m3c_date_picker_switch_to_calendar_mode = 2131230754;
        /**
         * Content description for the action button in the date picker, to show the calendar picker
         *
         */
        public static int m3c_date_picker_switch_to_day_selection = 2131230755;
        public static int m3c_date_picker_switch_to_input_mode = 2131230756;
        /**
         * Content description for the action button in the date picker, to move to the next month
         *
         */
        public static int m3c_date_picker_switch_to_next_month = 2131230757;
        public static int m3c_date_picker_switch_to_previous_month = 2131230758;
        /**
         * Content description for the action button in the date picker, to show the year picker
         *
         */
        public static int m3c_date_picker_switch_to_year_selection = 2131230759;
        public static int m3c_date_picker_title = 2131230760;
        public static int m3c_date_picker_today_description = 2131230761;
        public static int m3c_date_picker_year_picker_pane_title = 2131230762;
        public static int m3c_date_range_input_invalid_range_input = 2131230763;
        public static int m3c_date_range_input_title = 2131230764;
        public static int m3c_date_range_picker_day_in_range = 2131230765;
        public static int m3c_date_range_picker_end_headline = 2131230766;
        public static int m3c_date_range_picker_scroll_to_next_month = 2131230767;
        public static int m3c_date_range_picker_scroll_to_previous_month = 2131230768;
        public static int m3c_date_range_picker_start_headline = 2131230769;
        public static int m3c_date_range_picker_title = 2131230770;
        public static int m3c_dialog = 2131230771;
        public static int m3c_dropdown_menu_collapsed = 2131230772;
        public static int m3c_dropdown_menu_expanded = 2131230773;
        public static int m3c_dropdown_menu_toggle = 2131230774;
        public static int m3c_search_bar_search = 2131230775;
        public static int m3c_snackbar_dismiss = 2131230776;
        public static int m3c_suggestions_available = 2131230777;
        public static int m3c_time_picker_am = 2131230778;
        public static int m3c_time_picker_hour = 2131230779;
        public static int m3c_time_picker_hour_24h_suffix = 2131230780;
        public static int m3c_time_picker_hour_selection = 2131230781;
        public static int m3c_time_picker_hour_suffix = 2131230782;
        public static int m3c_time_picker_hour_text_field = 2131230783;
        public static int m3c_time_picker_minute = 2131230784;
        public static int m3c_time_picker_minute_selection = 2131230785;
        public static int m3c_time_picker_minute_suffix = 2131230786;
        public static int m3c_time_picker_minute_text_field = 2131230787;
        /**
         * Label of period toggle button to select time period (AM or PM) for the time picker.
         *
         */
        public static int m3c_time_picker_period_toggle_description = 2131230788;
        public static int m3c_time_picker_pm = 2131230789;
        public static int m3c_tooltip_long_press_label = 2131230790;
        public static int m3c_tooltip_pane_description = 2131230791;
        public static int m3c_bottom_sheet_collapse_description = 2131230735;
        public static int m3c_bottom_sheet_dismiss_description = 2131230736;
        public static int m3c_bottom_sheet_drag_handle_description = 2131230737;
        public static int m3c_bottom_sheet_expand_description = 2131230738;
    }

    public static final class integer {
        private integer() {
        }
        public static int m3c_window_layout_in_display_cutout_mode = 2131099648;
    }
}
