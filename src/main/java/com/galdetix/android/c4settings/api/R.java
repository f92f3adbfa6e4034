package com.galdetix.android.c4settings.api;

public final class R
{
    //prevent external class instantiation
    private R(){}

    public static final class string
    {
        public static final int app_name = 2131689516;

        //prevent external class instantiation
        private string(){}
    }
}
