package jp.co.tallevex.chkmemo;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }
        public static int ic_delete = 2130968582;
        public static int ic_launcher = 2130968583;
    }
}
