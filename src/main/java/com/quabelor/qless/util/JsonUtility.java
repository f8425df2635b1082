package com.quabelor.qless.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quabelor.qless.Context;
import com.quabelor.qless.job.RecurJobImpl;
import com.quabelor.qless.job.RecurrentJobDeserializer;
import com.quabelor.qless.job.SimpleJobDeserializer;
import com.quabelor.qless.job.SimpleJobImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to deserialize the json object to java object
 */
public final class JsonUtility {
    
    /**
     * GSON is a thread safe, so share this instance
     */
    private final Gson gson;
    
    /**
     * Type of Map[String, String]. This is used in Gson.fromJson call as parameter
     */
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
    
    /**
     * Type of List[String]. This is used in Gson.fromJson call as parameter
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<String>>(){}.getType();
    
    /**
     * Provides the XStream instance used to (de)serialize the data objects
     */
    private final Context context;
    
    /**
     * Constructor
     * Create the instance; register the context for the job
     * 
     * @param context
     */
    public JsonUtility(Context context) {
        
        // create the instance
        GsonBuilder gb = new GsonBuilder()
            .registerTypeAdapter(SimpleJobImpl.class, new SimpleJobDeserializer(context))
            .registerTypeAdapter(RecurJobImpl.class,  new RecurrentJobDeserializer(context));
        this.gson = gb.create();
        this.context = context;
    }
    
    /**
     * Get the default gson instance
     * 
     * @return gson instance
     */
    public Gson getGson() {
        return this.gson; 
    }
    
    /**
     * Convert json object to simple Map[String] -> String
     * 
     * @return Map[String]->String
     */
    public Map<String, String> getMap(JsonObject json) {
        
        if (json == null || json.entrySet().size() == 0) {
            return new HashMap<String, String> ();
        }
        else {
            return getGson().fromJson(json.toString(), MAP_TYPE);
        }
    }
    
    /**
     * Convert json string to simple Map[String] -> String
     * 
     * @return Map[String]->String
     */
    public Map<String, String> getMap(String json) {
        
        if (json == null) {
            return new HashMap<String, String> ();
        }
        return getGson().fromJson(json, MAP_TYPE);
    }
    
    /**
     * Convert json element to simple Map[String] -> Object
     * 
     * @return Map[String]->Object
     */
    public Map<String, Object> getObjectMap(JsonElement json) {
        
        if (json == null || json.isJsonNull()) {
            return new HashMap<String, Object>();
        }
        else {
            return getObjectMap(json.toString());
        }
    }
    
    /**
     * Convert json string to simple Map[String] -> Object
     * 
     * @return Map[String]->Object
     */
    public Map<String, Object> getObjectMap(String json) {

        if (json == null || json.equals("{}")) {
            return new HashMap<String, Object>();
        }

        Map<String, String> dmap = getGson().fromJson(json, MAP_TYPE);
        Map<String, Object> data = new HashMap<String, Object>();
        for (String k : dmap.keySet()) {
            String v = dmap.get(k);
            if (!Utility.isEmptyString(v)) {
                data.put(k, getContext().getXStream().fromXML(v));
            }
            else {
                data.put(k, null);
            }
        }
        return data;
    }
    
    /**
     * Convert json object to List[String]
     * 
     * @return List[String]
     */
    public List<String> getList(JsonObject json) {
        
        if (json == null || json.entrySet().isEmpty()) {
            
            return new ArrayList<String>();
        }
        else {
            return getGson().fromJson(json.toString(), LIST_TYPE);
        }
    }
    
    /**
     * Convert json string to List[String]
     * 
     * @return List[String]
     */
    public List<String> getList(String json) {
        
        if (json == null || json.equals("{}")) {
            return new ArrayList<String> ();
        }
        
        return getGson().fromJson(json, LIST_TYPE);
    }
    
    /**
     * Convert json object to List[Object]
     * 
     * @return List[Object]
     */
    public List<Object> getObjectList(JsonObject json) {
        
        if (json == null || json.entrySet().isEmpty()) {
            
            return new ArrayList<Object>();
        }
        else {
            return getObjectList(json.toString());
        }
    }
    
    /**
     * Convert json string to List[Object]; empty entries become null
     * 
     * @return List[Object]
     */
    public List<Object> getObjectList(String json) {
        
        if (json == null || json.equals("{}")) {
            return new ArrayList<Object> ();
        }
        
        List<Object> result = new ArrayList<Object> ();
        List<String> sl = getGson().fromJson(json, LIST_TYPE);
        for (String s : sl) {
            if (Utility.isEmptyString(s)) {
                result.add(null);
            }
            else {
                result.add(s);
            }
        }
        return result;
    }
    
    /**
     * 
     * @param objects objects to be serialized to xml strings
     * @return xml strings of the objects
     */
    public String[]  getXmlStringFromObjects(Object ... objects) {
        
        String[] result = new String[objects.length];
        int i = 0;
        for (Object o : objects) {
            result[i++] = getContext().getXStream().toXML(o);
        }
        
        return result;
    }
    
    private Context getContext() {
        return this.context;
    }
}
