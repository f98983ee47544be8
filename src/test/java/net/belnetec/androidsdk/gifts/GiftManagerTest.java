/*
 * Follows gifts in both directions between two players. The main player sends two gifts, with and
 * without a payload, and the other player's received list is read back as raw JSON. The other
 * player then sends one back; the SDK reads it, resolves its sender, consumes it and then finds
 * the list empty. Finally it asks, per recipient, whether the same gift can be sent again. The
 * restart at the start makes the gift manager the first SDK part used in that launch.
 */
package net.belnetec.androidsdk.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.TwoPlayersTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GiftManagerTest extends TwoPlayersTestCase {
    @Test
    public void giftsReachTheRecipientUntilConsumed() throws Exception {
        // The main player's id is read before the restart and used for every check after it.
        String me = me();
        // On a later launch (no install event) the gift manager may come first, before anything
        // made the users cache that its gifts' senders go to.
        restart();
        GiftManager gifts = SdkMain.getGiftManager();

        Answer<Boolean> withPayload = new Answer<>();
        Answer<Boolean> without = new Answer<>();
        // One call passes the payload "3" and the other overload passes none; both are awaited
        // before the backend is read.
        gifts.sendGift("health_potion", other, "3", null, task(withPayload));
        gifts.sendGift("revive_scroll", other, null, task(without));
        await(withPayload);
        await(without);
        JSONArray received = new JSONArray(getAsOther("/player_gifts"));
        assertEquals(2, received.length());
        for (int i = 0; i < received.length(); i++) {
            JSONObject gift = received.getJSONObject(i);
            assertEquals(me, gift.getJSONObject("sender").getString("uid"));
            // optString returns an empty string when the payload is absent, so one check covers
            // both gifts.
            assertEquals(gift.getString("bundle_id").equals("health_potion") ? "3" : "", gift.optString("payload"));
        }

        // The other player sends a gift with payload 500 to the main player, and the SDK query
        // below picks it up.
        postAsOther("/player_gifts", "{\"bundle_id\":\"gold_chest\",\"player_id\":\"" + me + "\",\"payload\":\"500\"}");
        Answer<Collection<Gift>> query = new Answer<>();
        gifts.queryGifts(null, listener(query));
        Gift gift = await(query).iterator().next();
        assertEquals("gold_chest", gift.getBundleId());
        assertEquals("500", gift.getPayload());
        // checkSender passing and the sender's name matching show that the sender's profile was
        // resolved, even though the gift manager came first after the restart.
        assertTrue(gift.checkSender());
        assertEquals(otherName, gift.getSender().getName());

        Answer<Boolean> consumed = new Answer<>();
        // Consuming the gift by its id removes it, so the next query returns nothing.
        gifts.consumeGift(gift.getId(), null, task(consumed));
        await(consumed);
        Answer<Collection<Gift>> after = new Answer<>();
        gifts.queryGifts(null, listener(after));
        assertTrue(await(after).isEmpty());

        Answer<Collection<RecipientStatus>> status = new Answer<>();
        // The assertions read the statuses in the order the ids were given: the other player
        // first, the main player second.
        gifts.queryRecipientsStatus("health_potion", new String[] {other, me}, null, new RecipientsStatusQueryListener() {
            public void onTaskSucceeded(Collection<RecipientStatus> result) { status.onTaskSucceeded(result); }
            public void onTaskFailed(String error) { status.onTaskFailed(error); }
        });
        List<RecipientStatus> statuses = new ArrayList<RecipientStatus>(await(status));
        assertEquals(other, statuses.get(0).getUserId());
        // health_potion was just sent to the other player, so for them it is unavailable, with a
        // positive cooldown and an end date still ahead; for the main player it is available.
        assertFalse(statuses.get(0).isAvailable());
        assertTrue(statuses.get(0).getCooldown() > 0);
        assertTrue(statuses.get(0).getCooldownEndingDate().getTime() > System.currentTimeMillis());
        assertTrue(statuses.get(1).isAvailable());
    }

    /**
     * Adapts GiftsQueryListener to an Answer that holds the collection of gifts.
     */
    private static GiftsQueryListener listener(Answer<Collection<Gift>> answer) {
        return new GiftsQueryListener() {
            public void onTaskSucceeded(Collection<Gift> result) { answer.onTaskSucceeded(result); }
            public void onTaskFailed(String error) { answer.onTaskFailed(error); }
        };
    }
}
