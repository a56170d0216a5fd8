package ev.mana.rundum.android;

public final class R {

    private R() {
        //inaccessible.
    }

    public static final class mipmap {

        private mipmap() {
            //inaccessible.
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {

        private string() {
            //inaccessible.
        }

        public static int app_name = 2131623969;
    }

    public static final class style {

        private style() {
            //inaccessible.
        }

        public static int Theme_Rundum = 2131689743;
    }
}
