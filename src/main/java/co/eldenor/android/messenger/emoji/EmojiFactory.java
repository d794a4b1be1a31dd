package co.eldenor.android.messenger.emoji;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiMessageMention;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiFactory {

    /**
     * Tag used for every log line written by this class.
     */
    private static final String TAG = EmojiFactory.class.getSimpleName();

    /**
     * Alias (without colons) to emoji character. Filled from the bundled asset, read from several
     * threads under the class lock.
     */
    private static Map<String, String> sEmojiMap = new HashMap<String, String>();

    /**
     * Loads the emoji map off the main thread. Callers that run before it finishes see an empty
     * map and trigger a synchronous reload.
     */
    public static void init(final Context context){

        new AsyncTask<Void, Void, Void>(){

            @Override
            public Void doInBackground(Void... args){
                loadMap(context);
                return null;
            }
        }.execute();
    }

    /**
     * Empties the map so the next emojify call reloads it from the asset.
     */
    public static synchronized void clearMap(){
        if (sEmojiMap != null){
            sEmojiMap.clear();
        }
    }

    /**
     * Failures are only logged. The map is left empty or partly filled, and later callers retry
     * the load.
     */
    public static synchronized void loadMap(Context context){
        try {
            String emojiJSON = loadJSONFromAsset(context);
            if (emojiJSON != null){
                convertToMap(new JSONArray(emojiJSON));
            } else {
                Log.e(TAG, "Failed to load emoji file");
            }
        } catch (Exception e){
            Log.e(TAG, "Failed to open emoji file", e);
        }
    }

    public static synchronized boolean isMapEmpty(){
        return sEmojiMap == null || sEmojiMap.isEmpty();
    }

    /**
     * Colons are stripped before lookup because the map keys are bare aliases, e.g. ":smile:"
     * looks up "smile". With an empty map the alias comes back unchanged. With a loaded map an
     * unknown alias gives null.
     */
    public static synchronized String getEmoji(String alias){
        if (isMapEmpty()){
            return alias;
        }
        alias = alias.replace(":", "");
        return sEmojiMap.get(alias);
    }


    /**
     * Shared logic for emojifying a message
     * @param messageModel the message model these changes will be
     *                     applied to
     */
    public static void emojifyMessage(final MessageModel messageModel){

        if (messageModel != null && !StringUtils.isBlank(messageModel.getPlainContent())) {
            String plainContent = messageModel.getPlainContent();

            // Match positions are taken from the text before replacement, and updateMentions
            // relies on those original offsets.
            MatchBox results = EmojiFactory.findAliases(plainContent);
            String emoji = EmojiFactory.emojifyText(plainContent, results);
            messageModel.setPlainContent(emoji);

            // adjust mention offsets
            updateMentions(messageModel.getMentions(), results);
        }
    }

    /**
     * Update mention offsets
     * @param mentions list of mentions that are in emojified string
     * @param matchBox all {@link MatchItem}'s and aliases in emojified string
     */
    private static void updateMentions(final List<ApiMessageMention> mentions, MatchBox matchBox){
        // Each mention moves left by the summed length change of every replaced match that starts
        // before it. For example, ":smile:" at 0 replaced by a two-char emoji, followed by a
        // mention at 10, gives a shift of 5, so the start becomes 5.
        if (mentions != null && !mentions.isEmpty()) {
            Map<ApiMessageMention, Integer> mentionShiftMap = new HashMap<>();
            for (MatchItem matchItem : matchBox.matchItems) {
                String emoji = getEmoji(":" + matchItem.alias + ":");
                if (emoji == null) {
                    // left unreplaced, so later mentions keep their place
                    continue;
                }
                int shift = matchItem.alias.length() + 2 - emoji.length();
                for (ApiMessageMention mention : mentions) {
                    if (matchItem.start < mention.getStart()) {
                        // if we haven't shifted this mention
                        if (!mentionShiftMap.containsKey(mention)) {
                            // The shift is the alias with its colons minus the emoji's own length.
                            mentionShiftMap.put(mention, shift);
                        } else {
                            // add this number to the current value
                            mentionShiftMap.put(mention, mentionShiftMap.get(mention) + shift);
                        }
                    }
                }
            }
            // now perform the shift on each mention utilizing mentionShiftMap
            for (ApiMessageMention mention : mentionShiftMap.keySet()) {
                mention.setStart(mention.getStart() - mentionShiftMap.get(mention));
            }
        }
    }

    /**
     * isMapLoaded returns true when the map is still empty after a reload attempt, so the text is
     * returned untouched in that case.
     */
    public static String emojifyText(String text){
        if (isMapLoaded()){
            return text;
        }

        MatchBox results = findAliases(text);
        return emojifyText(text, results);
    }

    private static String emojifyText(String text, MatchBox results){
        if (isMapLoaded()){
            return text;
        }

        for (String alias : results.aliases) {
            String emoji = EmojiFactory.getEmoji(alias);
            if (emoji == null) {
                Log.e(TAG, "Couldn't find emoji for alias - " + alias);
                // leave it alone
            } else {
                // Replaces every occurrence, since each distinct alias is held once in the set.
                text = text.replace(alias, emoji);
            }
        }
        return text;
    }

    private static MatchBox findAliases(String text){
        MatchBox results = new MatchBox();
        // Non-greedy, so ":a: and :b:" yields "a" and "b". A lone colon can pair with a later one
        // and capture plain text as an alias.
        Pattern regex = Pattern.compile(":(.*?):");
        Matcher m = regex.matcher(text);
        while (m.find()) {
            results.addAlias(":" + m.group(1) + ":");
            results.addMatchItem(m.start(), m.group(1));
        }
        return results;
    }

    /**
     * The name reads inverted: true means the map could not be loaded and callers should skip
     * emojifying.
     */
    private static boolean isMapLoaded(){
        if (isMapEmpty()){
            Log.d(TAG, "Map is empty. Attempting reload.");
            EmojiFactory.loadMap(MainApplication.getAppContext());
        }
        if (isMapEmpty()){
            Log.e(TAG, "Failed to reload map.");
            return true;
        }
        return false;
    }

    private static void convertToMap(JSONArray data){
        for (int i = 0; i < data.length(); i++){
            try {
                JSONObject object = data.getJSONObject(i);
                JSONArray aliases = object.optJSONArray("aliases");
                String emoji = object.optString("emoji");

                // Entries without aliases are skipped, since there is no key to store them under.
                if (aliases == null || aliases.length() == 0){
                    Log.e(TAG, "alias was null");
                    continue;
                }

                if (emoji == null){
                    Log.e(TAG, "emoji was null for " + aliases.get(0));
                    continue;
                }

                // Every alias of an entry maps to the same emoji. A later entry overwrites an
                // earlier one that shares an alias.
                for (int x = 0; x < aliases.length(); x++){
                    String alias = aliases.getString(x);
                    sEmojiMap.put(alias, emoji);
                }

            } catch (JSONException je){
                Log.e(TAG, "Failed to get json object at " + i);
            }
        }
    }

    private static String loadJSONFromAsset(Context context) {
        String json = null;
        try {

            InputStream is = context.getAssets().open("emoji.json");

            // available() is used as the whole file size, and a single read() fills the buffer.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Class to hold details of emojified string
     */
    public static class MatchBox {
        Set<String> aliases;
        List<MatchItem> matchItems;

        private MatchBox() {
            aliases = new HashSet<>();
            matchItems = new ArrayList<>();
        }

        public void addAlias(final String alias) {
            aliases.add(alias);
        }

        public void addMatchItem(final int start, final String alias) {
            matchItems.add(new MatchItem(start, alias));
        }

        public Set<String> getAliases() {
            return aliases;
        }

        public List<MatchItem> getMatchItems() {
            return matchItems;
        }
    }

    /**
     * Class to hold details of emoji string in emojified string
     */
    public static class MatchItem {
        /**
         * Alias here is the text between the colons, without the colons.
         */
        int start;  // position of alias in the original text
        String alias;

        public MatchItem(final int start, final String alias) {
            this.start = start;
            this.alias = alias;
        }
    }

}
