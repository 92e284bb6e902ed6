package plugin.library;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int _corona_splash_screen = 0x7f060000;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0c001f;

        private string() {}
    }
}
