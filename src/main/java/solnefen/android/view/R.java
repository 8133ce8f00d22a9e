package solnefen.android.view;

public final class R {
    private R() {}

    public static final class attr {
        public static final int limitThumbRange = 0x7f0401e6;
        public static final int orientation = 0x7f040227;
        public static final int rangeDrawable = 0x7f040249;
        public static final int scaleMax = 0x7f040256;
        public static final int scaleMin = 0x7f040257;
        public static final int scaleStep = 0x7f040258;
        public static final int thumbDrawable = 0x7f0402e2;
        public static final int thumbHeight = 0x7f0402e4;
        public static final int thumbWidth = 0x7f0402e9;
        public static final int thumbs = 0x7f0402ea;
        public static final int trackDrawable = 0x7f04030c;
        private attr() {}
    }

    public static final class color {
        public static final int black = 0x7f060026;
        public static final int black_50_opacity = 0x7f060028;
        public static final int red = 0x7f060116;
        public static final int white = 0x7f06013c;
        public static final int white_50_opacity = 0x7f06013d;
        private color() {}
    }

    public static final class drawable {
        public static final int icon = 0x7f080255;
        public static final int rangegradient = 0x7f08028e;
        public static final int rangeseekbar = 0x7f08028f;
        public static final int thumb = 0x7f080299;
        public static final int trackgradient = 0x7f08029c;
        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f1000c5;
        private string() {}
    }

    public static final class styleable {
        public static final int[] RangeSeekBar = {
                R.attr.limitThumbRange, R.attr.orientation, R.attr.rangeDrawable, R.attr.scaleMax, R.attr.scaleMin,
                R.attr.scaleStep, R.attr.thumbDrawable, R.attr.thumbHeight, R.attr.thumbWidth, R.attr.thumbs,
                R.attr.trackDrawable };
        public static final int RangeSeekBar_limitThumbRange = 0;
        public static final int RangeSeekBar_orientation = 1;
        public static final int RangeSeekBar_rangeDrawable = 2;
        public static final int RangeSeekBar_scaleMax = 3;
        public static final int RangeSeekBar_scaleMin = 4;
        public static final int RangeSeekBar_scaleStep = 5;
        public static final int RangeSeekBar_thumbDrawable = 6;
        public static final int RangeSeekBar_thumbHeight = 7;
        public static final int RangeSeekBar_thumbWidth = 8;
        public static final int RangeSeekBar_thumbs = 9;
        public static final int RangeSeekBar_trackDrawable = 10;
        private styleable() {}
    }
}
