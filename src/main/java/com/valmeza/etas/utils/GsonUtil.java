package com.valmeza.etas.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The SDK's one Gson: nulls left out, text not HTML-escaped. */
    public static Gson getAllJson() {
        return GSON;
    }
}
