/*
 * Keeps this device's tags as a single JSON object of string names to string values in one
 * preference entry. Every change loads the whole map, edits it and writes the whole map back.
 * Reads and writes happen on the calling thread.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.pushkit.sdk.MeituPush;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tags (name -> value) of this device, kept in the push kit's preferences.
 */
public class TagManager {

    private static final String PREF = "InnerConfig";
    private static final String KEY_TAGS = "key_tags";

    private final Handler handler;

    public TagManager(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns a new mutable map on each call. A missing or empty entry, a stored JSON null, or
     * text that fails to parse all give an empty map. A parse failure is logged, and the next save
     * then overwrites the unreadable value.
     */
    private Map<String, String> load() {
        Context context = MeituPush.getContext();
        String json = PreferenceHelper.getString(context, PREF, KEY_TAGS, "");
        Map<String, String> tags = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                // Map<String, String> and not a raw map.
                tags = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                PushKitHelper.getLogger().warn("tags unreadable", e);
            }
        }
        // Null here comes from either a parse failure or a JSON null.
        return tags == null ? new HashMap<String, String>() : tags;
    }

    private void save(Map<String, String> tags) {
        PreferenceHelper.putString(MeituPush.getContext(), PREF, KEY_TAGS, new Gson().toJson(tags));
    }

    public void syncTags() {
        PushKitHelper.getLogger().info("tags=" + load());
    }

    /**
     * New values replace tags of the same name and leave the others in place. For example, stored
     * {a:1, b:2} plus {b:3} saves {a:1, b:3}. A null or empty argument writes nothing.
     */
    public void bindTags(Map<String, String> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        Map<String, String> all = load();
        all.putAll(tags);
        save(all);
    }

    /**
     * Removes every tag, or with a non-empty prefix only the tags whose name starts with it.
     */
    public void unbindAllTags(boolean isDebug, String prefix) {
        Map<String, String> all = load();
        if (TextUtils.isEmpty(prefix)) {
            all.clear();
        } else {
            // The prefix match is case-sensitive, so "u_" removes "u_age" but keeps "age". Entries
            // are removed through the iterator so the key set can change while it is being walked.
            java.util.Iterator<String> it = all.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().startsWith(prefix)) {
                    it.remove();
                }
            }
        }
        // Saves even when nothing matched, so the stored text is rewritten from the parsed map.
        save(all);
        if (isDebug) {
            PushKitHelper.getLogger().info("unbind tags, left=" + all);
        }
    }

    /**
     * Names that are not stored are ignored. A null or empty list returns before anything is
     * loaded or saved.
     */
    public void unbindTags(List<String> names) {
        if (names == null || names.isEmpty()) {
            return;
        }
        Map<String, String> all = load();
        for (String name : names) {
            all.remove(name);
        }
        save(all);
    }
}
