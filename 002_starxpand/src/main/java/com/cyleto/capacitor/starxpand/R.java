package com.cyleto.capacitor.starxpand;

public final class R {

    private R() {}

    public static final class xml {

        private xml() {}

        public static int accessory_filter = 0;
        public static int device_filter = 0;
    }
}
