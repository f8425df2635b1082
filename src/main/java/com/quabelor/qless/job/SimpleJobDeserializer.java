/*
 * Gson adapter that builds a SimpleJobImpl from a job's JSON object and attaches the Context held
 * here, which the JSON itself cannot carry.
 */
package com.quabelor.qless.job;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quabelor.qless.Context;

import java.lang.reflect.Type;

public class SimpleJobDeserializer implements JsonDeserializer<SimpleJobImpl>
{
    private final Context jobContext;

    public SimpleJobDeserializer(Context jobContext)
    {
        this.jobContext = jobContext;
    }

    @Override
    public SimpleJobImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException
    {
        // A non-object element makes getAsJsonObject throw IllegalStateException.
        JsonObject jo = json.getAsJsonObject();
        return new SimpleJobImpl(jo, getJobContext());
    }

    private Context getJobContext()
    {
        return jobContext;
    }
}
