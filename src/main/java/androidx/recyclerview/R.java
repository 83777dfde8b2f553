package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130903248;
        public static final int fastScrollHorizontalThumbDrawable = 2130903249;
        public static final int fastScrollHorizontalTrackDrawable = 2130903250;
        public static final int fastScrollVerticalThumbDrawable = 2130903251;
        public static final int fastScrollVerticalTrackDrawable = 2130903252;
        public static final int layoutManager = 2130903315;
        public static final int reverseLayout = 2130903490;
        public static final int spanCount = 2130903511;
        public static final int stackFromEnd = 2130903522;
        public static final int recyclerViewStyle = 2130903485;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131099741;
        public static final int fastscroll_margin = 2131099742;
        public static final int fastscroll_minimum_range = 2131099743;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099751;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099752;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099753;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131230954;

        private id() {
        }
    }

    public static final class styleable {
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
        public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903248, 2130903249, 2130903250, 2130903251, 2130903252, 2130903315, 2130903490, 2130903511, 2130903522};

        private styleable() {
        }
    }
}
