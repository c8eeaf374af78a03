package holdings.metanet.jinos;

/**
 * Resource ids.
 */
public final class R {
    private R() {}

    public static final class style {
        public static int Theme_JinOs = 0x7F0F0227;
        private style() {}
    }

    public static final class id {
        public static int app_grid = 0x7F08004A;
        public static int prefetch_toggle = 0x7F080143;
        public static int status_line = 0x7F080185;
        public static int check_updates = 0x7F080062;
        public static int version_rows = 0x7F0801C0;
        public static int identity_chip = 0x7F0800C1;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7F0E001C;
        public static int home_title = 0x7F0E0038;
        public static int home_subtitle = 0x7F0E0037;
        public static int control_center_title = 0x7F0E0030;
        public static int check_updates = 0x7F0E002E;
        public static int prefetch_label = 0x7F0E00A4;
        private string() {}
    }

    public static final class layout {
        public static int activity_home = 0x7F0B001C;
        private layout() {}
    }

    public static final class drawable {
        public static int ic_jinos = 0x7F070092;
        public static int bg_home = 0x7F07007A;
        public static int bg_card_jinos = 0x7F070079;
        public static int bg_seal_jinos = 0x7F07007B;
        private drawable() {}
    }

    public static final class color {
        public static int jin_red = 0x7F050064;
        public static int jin_lacquer = 0x7F050063;
        public static int jin_gold = 0x7F050061;
        public static int jin_gold_dim = 0x7F050062;
        public static int jin_cream = 0x7F05005F;
        public static int jin_cream_dim = 0x7F050060;
        public static int jin_surface = 0x7F050065;
        public static int jin_surface_hi = 0x7F050066;
        private color() {}
    }
}
