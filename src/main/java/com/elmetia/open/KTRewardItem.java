package com.elmetia.open;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reward that the game hands to the player, as delivered in a reward message.
 */
public class KTRewardItem {

    private String typeId;
    private String name;
    private String value;

    /**
     * The values are kept as the text received, so the reward signature is computed over the same
     * text the server signed.
     *
     * @throws JSONException when "type_id" or "value" is missing
     */
    public static KTRewardItem createFromJSON(JSONObject json) throws JSONException {
        KTRewardItem item = new KTRewardItem();
        item.typeId = json.getString("type_id");
        item.name = json.optString("name");
        item.value = json.getString("value");
        return item;
    }

    /**
     * @return the reward type id
     */
    public String getTypeId() {
        return typeId;
    }

    /**
     * @return the reward name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the reward amount
     */
    public String getValue() {
        return value;
    }
}
