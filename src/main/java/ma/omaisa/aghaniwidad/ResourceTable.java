package ma.omaisa.aghaniwidad;

/**
 * Resource tables that views read by index.
 */
final class ResourceTable {
    private ResourceTable() {
    }

    static final class Styleable {
        /** 0 = adjust mode, 1 = heightRatio, 2 = target ancestor id, 3 = widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
