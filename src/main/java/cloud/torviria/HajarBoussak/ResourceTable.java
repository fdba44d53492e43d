package cloud.torviria.HajarBoussak;

/** Styleables read by the scrim layouts (declared in res/values/attrs.xml). */
final class ResourceTable {

    static final class styleable {
        /**
         * R's own array, not a copy, so it stays in step with attrs.xml.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
