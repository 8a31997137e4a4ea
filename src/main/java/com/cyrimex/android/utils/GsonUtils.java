/*
 * Builds one shared Gson instance on the first getGson call and hands out that same object
 * afterwards. Its adapters convert three model enums to and from text and parse dates in one fixed
 * pattern. An enum value that cannot be converted becomes a default constant and a date that does
 * not parse becomes null, so one bad field does not abort the whole document. On output, enums are
 * written through toString and dates as epoch milliseconds inside a JSON string.
 */
package com.cyrimex.android.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.cyrimex.android.model.CreditCardType;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ReplacementType;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GsonUtils {

    private static Gson mGson;
    /**
     * Used by every date parse in this class; the UK locale keeps parsing the same whatever the
     * device language, and because the pattern has no zone, the text is read in the default time
     * zone.
     */
    static SimpleDateFormat format_from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);

    /**
     * Reading works only for text that ReplacementType.getContentType accepts, and writing uses
     * toString, so the two must agree for a value to survive a write and read.
     */
    private static class ReplacementTypeDeserializer implements JsonDeserializer<ReplacementType>, JsonSerializer<ReplacementType> {

        @Override
        public ReplacementType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return ReplacementType.getContentType(json.getAsString());
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any exception from reading the string or looking it up ends here, after its
                // stack trace is printed.
                return ReplacementType.NOBUY;
            }
        }

        @Override
        public JsonElement serialize(ReplacementType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

    /**
     * Same scheme as the ReplacementType adapter; unknown or unreadable text becomes ANONYMOUS.
     */
    private static class ProfileTypeDeserializer implements JsonDeserializer<ProfileType>, JsonSerializer<ProfileType> {

        @Override
        public ProfileType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return ProfileType.getContentType(json.getAsString());
            }
            catch (Exception e) {
                e.printStackTrace();
                return ProfileType.ANONYMOUS;
            }
        }

        @Override
        public JsonElement serialize(ProfileType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

    /**
     * Same scheme again; unknown or unreadable card type text becomes OTHER.
     */
    private static class CreditCardTypeDeserializer implements JsonDeserializer<CreditCardType>, JsonSerializer<CreditCardType> {

        @Override
        public CreditCardType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return CreditCardType.getContentType(json.getAsString());
            }
            catch (Exception e) {
                e.printStackTrace();
                return CreditCardType.OTHER;
            }
        }

        @Override
        public JsonElement serialize(CreditCardType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

    private static class DateDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Stays null when parsing fails, and that null is what Gson stores in the field.
            Date date = null;
            try {
                // Text that does not match the pattern leaves the field null instead of failing
                // the whole document.
                // SimpleDateFormat is not thread-safe, so one parse runs at a time.
                synchronized (format_from) {
                    date = format_from.parse(json.getAsString());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // A date 1500 ms after the epoch is written as the string "1500"; a null src yields
            // "0".
            return new JsonPrimitive(src != null ? Long.toString(src.getTime()) : "0");
        }

    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     * serializeNulls makes null fields appear as JSON null instead of being left out.
     */
    public static synchronized Gson getGson() {

        if(mGson == null) mGson = new GsonBuilder()
            .registerTypeAdapter(ReplacementType.class, new ReplacementTypeDeserializer())
            .registerTypeAdapter(ProfileType.class, new ProfileTypeDeserializer())
            .registerTypeAdapter(CreditCardType.class, new CreditCardTypeDeserializer())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .serializeNulls()
            .create();

        return mGson;

    }


}
