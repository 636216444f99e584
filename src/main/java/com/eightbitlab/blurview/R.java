package com.eightbitlab.blurview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int blurOverlayColor = 2130968699;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int blue_noise = 2131230854;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] BlurView = new int[]{attr.blurOverlayColor};
        public static int BlurView_blurOverlayColor = 0;
    }
}
