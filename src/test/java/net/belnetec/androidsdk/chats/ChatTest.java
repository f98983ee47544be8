/*
 * Exercises one public chat end to end against the test backend. It loads the tavern chat and
 * fills it with messages posted by the second player, then adds one sent by the main account. It
 * reads these back forward and backward in pages, resends under an id already in use, and keeps a
 * send made offline as unsent until it is deleted. The private helpers turn each callback-style
 * SDK call into an Answer and block on it with await, so every step is finished before the next
 * assertion reads its result.
 */
package net.belnetec.androidsdk.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.TwoPlayersTestCase;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class ChatTest extends TwoPlayersTestCase {
    @Test
    public void messagesAreSentReadBackPagedAndKeptWhenUnsent() throws Exception {
        Answer<Chat> queried = new Answer<>();
        SdkMain.getChatsManager().queryChat("tavern", queried);
        Chat chat = await(queried);
        assertEquals("The Tavern: talk to every crusher", chat.getSubject());
        assertFalse(chat.isPrivate());

        // Twenty-eight posts plus the one sent below make the 29 messages checked later; each post
        // gets a random uid so none of them collide.
        for (int i = 0; i < 28; i++) {
            postAsOther("/chats/tavern/messages", "{\"uid\":\"" + UUID.randomUUID() + "\",\"message\":\"round " + i + "\"}");
        }
        Answer<Boolean> sent = new Answer<>();
        // send hands back the new message's id at once, and the listener only reports whether the
        // backend took it; that id is compared with what comes back from the reads below.
        ChatMessageId hello = chat.send("Anyone for the crypt?", listener(sent));
        await(sent);

        // The stand-in gives 25 a page: forward takes two pages, oldest first.
        List<ChatMessage> all = messages(chat, true, 100, null, null);
        // A count of 100 is more than the 29 stored, so the whole chat comes back oldest first,
        // and the GET count two lines down shows how many page requests that took.
        assertEquals(29, all.size());
        assertEquals("round 0", all.get(0).getMessage());
        assertEquals(hello, all.get(28).getId());
        assertTrue(new HashSet<ChatMessageId>(ids(all)).contains(hello));
        // The last message is the one this device sent, so its player id must equal the main
        // account's id as a string.
        assertEquals(SdkMain.getAccountManager().getMainAccount().getId().toString(), all.get(28).getPlayer().getId());
        assertEquals(2, backend.received("GET", "/chats/tavern/messages").size());
        // Backward with count 10 and no bounds gives the newest ten, still oldest first: indices
        // 19 to 28 of the full list, which is subList(19, 29).
        List<ChatMessage> last = messages(chat, false, 10, null, null);
        assertEquals(ids(all.subList(19, 29)), ids(last));
        // Passing the oldest of those ten as till pages further back to indices 9 to 18, so the
        // till message itself is not repeated.
        List<ChatMessage> before = messages(chat, false, 10, null, last.get(0).getId());
        assertEquals(ids(all.subList(9, 19)), ids(before));

        // A uid already used: the message goes again under a new one.
        Answer<Boolean> collided = new Answer<>();
        // The second argument reuses hello's id as the id of the new message.
        chat.send("Again?", hello, listener(collided));
        await(collided);
        // since=hello asks the backend for messages after hello, so the first entry returned is
        // the resend.
        JSONArray stored = new JSONArray(getAsOther("/chats/tavern/messages?forward=true&since=" + hello));
        assertEquals("Again?", stored.getJSONObject(0).getString("message"));
        // Its stored id is not hello's, so the message was stored under a new id and not dropped
        // as a duplicate.
        assertNotEquals(hello.toString(), stored.getJSONObject(0).getString("id"));

        // Offline: the message stays unsent until deleted.
        Answer<Boolean> failed = new Answer<>();
        ChatMessageId[] lost = new ChatMessageId[1];
        // The id is kept in a one-element array because a local variable captured by a lambda must
        // be effectively final.
        offline(() -> lost[0] = chat.send("Lost in the dark", listener(failed)));
        // The wait is on the done flag and not on the Answer's value, because this listener is
        // expected to report a failure.
        await(() -> failed.done);
        List<UnsentChatMessage> unsent = unsent(chat);
        assertEquals(1, unsent.size());
        assertEquals(lost[0], unsent.get(0).getId());
        assertEquals("Lost in the dark", unsent.get(0).getMessage());
        // deleteUnsent takes the id that send returned; after it runs, the unsent query comes back
        // empty.
        chat.deleteUnsent(lost[0]);
        assertTrue(unsent(chat).isEmpty());
    }

    /**
     * Queries a range of messages and copies the result into a List so callers can index it and
     * take sublists; the assertions above show that null for from and till leaves that end open.
     */
    private List<ChatMessage> messages(Chat chat, boolean forward, int count, ChatMessageId from, ChatMessageId till)
            throws Exception {
        Answer<Collection<ChatMessage>> answer = new Answer<>();
        chat.queryMessages(forward, count, from, till, answer);
        return new ArrayList<ChatMessage>(await(answer));
    }

    private List<UnsentChatMessage> unsent(Chat chat) throws Exception {
        Answer<Collection<UnsentChatMessage>> answer = new Answer<>();
        chat.queryUnsent(answer);
        return new ArrayList<UnsentChatMessage>(await(answer));
    }

    private static List<ChatMessageId> ids(List<ChatMessage> messages) {
        List<ChatMessageId> ids = new ArrayList<ChatMessageId>();
        for (ChatMessage m : messages) {
            ids.add(m.getId());
        }
        return ids;
    }

    /**
     * Adapts SendMessageListener to an Answer: success stores true, and failure keeps only the
     * error text, dropping the retryable flag.
     */
    private static SendMessageListener listener(Answer<Boolean> answer) {
        return new SendMessageListener() {
            public void onTaskSucceeded() { answer.onTaskSucceeded(true); }
            public void onTaskFailed(String error, boolean retryable) { answer.onTaskFailed(error); }
        };
    }
}
