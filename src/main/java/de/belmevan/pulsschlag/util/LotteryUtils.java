/*
 * Builds the form fields for a lottery entry from what the user entered, then sends them with the
 * document through the shared HTTP client. Which fields are sent depends on the lottery's type and
 * on whether it requires an address and a birth date. The caller's handler receives the outcome of
 * the post.
 */
package de.belmevan.pulsschlag.util;

import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.types.LotteryType;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.LotteryData;

import java.util.HashMap;
import java.util.Map;

public class LotteryUtils {

    /**
     * Every getter used for a field must return a non-null value when that field is needed,
     * because the ids are converted with toString and the birth date with getTime.
     */
    public static void postForLottery(Document document, Lottery lottery, LotteryData data, ResponseHandler<Void> handler) {
        Map<String, String> params = new HashMap<>();
        // Only MEDIA and QUESTION add a field here; any other type adds nothing for this step.
        switch (lottery.getType()) {
            case MEDIA:
                params.put("image", data.getImageId().toString());
                break;
            case QUESTION:
                params.put("answer", data.getAnswerId().toString());
                break;
        }
        if (lottery.isRequiresAddress()) {
            params.put("street", data.getStreet());
            params.put("city", data.getCity());
            params.put("zipcode", data.getZipCode());
            params.put("phone", data.getPhone());
        }

        if (lottery.isRequiresBirthDate()) {
            // Converts milliseconds to whole Unix seconds, truncating. For example, 1500000000999
            // ms becomes "1500000000".
            params.put("birthdate", Long.valueOf(data.getBirthDate().getTime() / 1000L).toString());
        }
        HttpClient.shared().postForLottery(document, params, handler);

    }

}
