/*
 * Drives the private-message screens against the stub backend, in the order a user taps. One user
 * searches a nickname, opens a chat from the results, sends and reloads messages; the partner then
 * logs in and checks the conversation list and its unread mark. Each screen is built from the
 * intent the previous one started, and the backend's stored messages are read directly to confirm
 * what was sent. Other cases call the shared MailManager for search error codes and remove a user
 * from the stub store so the chat's partner lookup fails.
 */
package com.ralnodor.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.stub.MailApi;
import com.ralnodor.tools.MailManager;
import com.ralnodor.stub.Store;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Private messages (J21): find a user by nickname, chat, the unread mark of the conversation list. */
public class MessageJobsTest extends BackendTestBase {

    /** Logs in as LoginAty does. */

    private static void send(MessageDetailAty chat, String content) {
        ((EditText) chat.findViewById(R.id.edtTxt_addreply_content)).setText(content);
        // The text is set before the click, so the send handler reads the typed content just as it
        // would after real typing.
        chat.findViewById(R.id.txt_addreply_send).performClick();
    }

    /**
     * Walks the whole flow as user 13800000002, who appears as 小红 to the partner, and then as user
     * 13800000001, the receiver "1".
     */
    @Test
    public void findUserByNicknameSendTwoMessagesAndReadThem() throws Exception {
        login("13800000002", "secret02");
        MessageListAty list = Robolectric.buildActivity(MessageListAty.class).setup().get();
        list.findViewById(R.id.layout_msglist_goadd).performClick();
        MessageAddAty add = Robolectric.buildActivity(MessageAddAty.class, next(list, MessageAddAty.class)).setup().get();
        ((EditText) add.findViewById(R.id.edtTxt_msgadd_searchuser)).setText("明");
        // The result list fills asynchronously after the search text changes, so the wait checks
        // its child count instead of reading it at once.
        final ListView found = (ListView) add.findViewById(R.id.message_msgadd_list);
        // no exact match: the "similar" header, then 小明
        waitShown("小明 found", () -> found.getChildCount() == 2);
        // Child 0 is the "similar" header, so the only match sits at index 1.
        assertEquals("小明", text(found.getChildAt(1), R.id.txt_msgadd_name));
        // Clicking position 1 opens the chat and finishes the search screen, which is checked
        // below.
        found.performItemClick(found.getChildAt(1), 1, 1);
        // The chat screen is built from the intent the search screen started, so it carries the
        // partner chosen there.
        final MessageDetailAty chat = Robolectric.buildActivity(MessageDetailAty.class,
                next(add, MessageDetailAty.class)).setup().get();
        assertTrue(add.isFinishing());
        waitShown("the chat with 小明", () -> "小明".equals(text(chat, R.id.txt_msgdetail_nickname)));

        // the chat's first load ends before sending (the manager's error text is shared)
        Field loading = MessageDetailAty.class.getDeclaredField("initFlag");
        loading.setAccessible(true);
        // initFlag is a private field of the chat screen; it stays true while the first load runs,
        // and the wait ends when it turns false.
        waitShown("the first load", () -> !loading.getBoolean(chat));
        // An empty message is refused with a toast and adds no row to the chat.
        send(chat, "");
        waitShown("the refusal", () -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        final ListView talk = (ListView) chat.findViewById(R.id.message_detail);
        send(chat, "你好，台灯还在吗？");
        // Each accepted send appends one row, so the counts step from 1 to 2.
        waitShown("the first message", () -> talk.getChildCount() == 1);
        send(chat, "今晚能看看吗？");
        waitShown("the second message", () -> talk.getChildCount() == 2);
        // pulling the new chat down shows the conversation once
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.findViewById(R.id.swipe_msgdetail_content);
        // mListener is the private refresh listener; calling it directly runs the same reload a
        // finished pull would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        // Setting the spinner on first lets the wait below see the reload turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        waitShown("the reloaded chat", () -> !swipe.isRefreshing() && talk.getChildCount() == 2
                && "今晚能看看吗？".equals(text(talk.getChildAt(1), R.id.txt_msgdetail_content)));
        assertEquals("你好，台灯还在吗？", text(talk.getChildAt(0), R.id.txt_msgdetail_content));
        // The backend keeps messages in send order, so index 1 is the second message; its receiver
        // is user "1".
        List<MailApi.Message> held = MailApi.of(backend).messages;
        assertEquals(2, held.size());
        assertEquals("1", held.get(1).recevier);
        assertEquals("今晚能看看吗？", held.get(1).content);

        // Logging in as the receiver makes the next list show the sender's conversation.
        login("13800000001", "secret01");
        ActivityController<MessageListAty> inbox = Robolectric.buildActivity(MessageListAty.class).setup();
        final ListView partners = (ListView) inbox.get().findViewById(R.id.message_list);
        waitShown("小红 in the list", () -> partners.getChildCount() == 1);
        View row = partners.getChildAt(0);
        assertEquals("小红", text(row, R.id.txt_msglist_nickname));
        assertEquals("今晚能看看吗？", text(row, R.id.txt_msglist_content));
        // A selected "hasnew" view marks the conversation as unread.
        assertTrue(row.findViewById(R.id.txt_msglist_hasnew).isSelected());

        partners.performItemClick(row, 0, 0);
        // Pausing and stopping the inbox lets its later restart and resume reload the list after
        // the chat has been read.
        inbox.pause().stop();
        MessageDetailAty read = Robolectric.buildActivity(MessageDetailAty.class,
                next(inbox.get(), MessageDetailAty.class)).setup().get();
        final ListView lines = (ListView) read.findViewById(R.id.message_detail);
        waitShown("both messages", () -> lines.getChildCount() == 2);
        assertEquals("你好，台灯还在吗？", text(lines.getChildAt(0), R.id.txt_msgdetail_content));
        assertEquals("今晚能看看吗？", text(lines.getChildAt(1), R.id.txt_msgdetail_content));
        // The other side's head is shown on each row because both messages came from the partner.
        assertEquals(View.VISIBLE, lines.getChildAt(0).findViewById(R.id.txt_msgdetail_oppositehead).getVisibility());

        inbox.restart().resume();
        // Reading the chat clears the unread mark, so the reloaded row's "hasnew" view is no
        // longer selected.
        waitShown("the mark gone", () -> partners.getChildCount() == 1
                && !partners.getChildAt(0).findViewById(R.id.txt_msglist_hasnew).isSelected());
    }

    /** A search that fails says why: nobody logged in, then the backend gone. */
    @Test
    public void refusedSearchGivesItsErrorCode() throws Exception {
        // MailManager is a per-application singleton, so this is the same instance the screens
        // use.
        MailManager mail = MailManager.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<MailManager.MiniUserInfo> best = new ArrayList<>(), similar = new ArrayList<>();
        // Before any login the search fails with SPECIFY_BY_MSG instead of reaching the backend.
        assertEquals(MailManager.ErrorCode.SPECIFY_BY_MSG, mail.searchAccount(best, similar, "明", 1, 30));
        login("13800000002", "secret02");
        // With a user logged in but the backend stopped, the same search fails with
        // CONNECTED_FAILED.
        backend.stop();
        assertEquals(MailManager.ErrorCode.CONNECTED_FAILED, mail.searchAccount(best, similar, "明", 1, 30));
    }

    @Test
    public void chatWhosePartnerLookupFailsStopsSpinningAndShowsAMessageSentMeanwhile() throws Exception {
        // The chat opens straight from an intent with the partner's "userid" extra, skipping the
        // search screen.
        login("13800000002", "secret02");
        // Taking user "1" out of the stub store makes every partner lookup during the pull fail.
        Store.User partner = backend.store.users.remove("1");
        MessageDetailAty chat = Robolectric.buildActivity(MessageDetailAty.class, new Intent(RuntimeEnvironment.getApplication(),
                MessageDetailAty.class).putExtra("userid", "1")).setup().get();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.findViewById(R.id.swipe_msgdetail_content);
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        // Even when the lookup fails, the refresh ends and the spinner stops.
        waitShown("the spinner to stop", () -> !swipe.isRefreshing());
        // the partner is found again: a message sent before the next pull shows as mine
        backend.store.users.put("1", partner);
        send(chat, "在吗？");
        ListView talk = (ListView) chat.findViewById(R.id.message_detail);
        waitShown("the message", () -> talk.getChildCount() == 1);
        // The user's own head is shown, so the message counts as sent by the logged-in user and
        // not by the partner.
        assertEquals(View.VISIBLE, talk.getChildAt(0).findViewById(R.id.txt_msgdetail_userhead).getVisibility());
    }
}
