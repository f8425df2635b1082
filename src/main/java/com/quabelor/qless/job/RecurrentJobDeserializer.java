/*
 * Gson adapter that turns a recurring job's JSON object into a RecurJobImpl. The job is bound to
 * the Context supplied at construction, since the context is not part of the JSON.
 */
package com.quabelor.qless.job;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quabelor.qless.Context;

import java.lang.reflect.Type;

public class RecurrentJobDeserializer implements JsonDeserializer<RecurJobImpl>
{
    private final Context jobContext;

    public RecurrentJobDeserializer(Context jobContext)
    {
        this.jobContext = jobContext;
    }

    @Override
    public RecurJobImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException
    {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
        JsonObject jo = json.getAsJsonObject();
        return new RecurJobImpl(jo, getJobContext());
    }

    private Context getJobContext()
    {
        return jobContext;
    }
}
