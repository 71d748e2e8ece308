package ir.lannetor.barberowner;

/**
 * Barber owner app resources.
 */
public final class R {

    public static final class string {

        /**
         * The name of the application.
         */
        public static int app_name = 2131230721;

        private string() {}
    }


    /**
     * Style resources for the application.
     */
    public static final class style {

        /**
         * The theme of the application.
         */
        public static int Theme_BarberOwner = 2131296266;

        private style() {}
    }

    private R() {}
}
