/*
 * Stand-in (stubs/) for the chain platform's contract VM: the value codec of newer transactions.
 * Here it reads the same JSON as gson does.
 */
package cn.dralatia.core;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class Hyperson {
    private final Gson gson = new Gson();

    public Object fromHyperson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
