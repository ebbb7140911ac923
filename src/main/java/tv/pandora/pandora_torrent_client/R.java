package tv.pandora.pandora_torrent_client;

public final class R {

    public static final class drawable {
        public static int ic_app_notification = 2131165315;

        private drawable() {
        }
    }

    private R() {
    }
}
