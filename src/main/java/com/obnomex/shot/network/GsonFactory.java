/*
 * Builds a new Gson on every call that pretty-prints its output and handles dates as day, month,
 * four-digit year, hour, minute and second with no separators.
 */
package com.obnomex.shot.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {

   private static final String DATE_FORMAT = "ddMMyyyyHHmmss";

   public static Gson createGson() {
      GsonBuilder builder = new GsonBuilder();
      builder.setDateFormat(DATE_FORMAT);
      return builder.setPrettyPrinting().create();
   }
}
