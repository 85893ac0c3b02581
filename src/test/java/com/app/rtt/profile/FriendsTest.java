/*
 * Covers the friends page and friend search under the same signed-in setup as ProfileTest, whose
 * static helpers and server state it reuses. Changes are checked both on screen and in the
 * server's account and invite records read through ProfileTest.state.
 */
package com.app.rtt.profile;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static com.app.rtt.profile.ProfileTest.account;
import static com.app.rtt.profile.ProfileTest.answerDialog;
import static com.app.rtt.profile.ProfileTest.str;
import static com.app.rtt.profile.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @Before
    public void signIn() {
        // Resets the application, starts the server, stores alice's credentials and sets
        // ProfileTest.state, which account() and the invite check read.
        new ProfileTest().signIn();
    }

    static String row(RecyclerView list, int position) {
        // measure(0, 0) uses unspecified specs; the 1000 by 2000 px layout creates the view
        // holders, since findViewHolderForAdapterPosition returns null for rows not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.name_text);
    }

    @Test
    public void friendIsRemovedFromTheFriendsPage() {
        View root = ProfileTest.page(FriendManageFragment.class);
        RecyclerView list = root.findViewById(R.id.friends_recycle);
        // Alice starts with two friends, bob first and carol second.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("bob", row(list, 0));
        // Clicking a row selects that friend and shows its name in the action block.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("bob", text(root, R.id.friend_name_text));
        root.findViewById(R.id.delete_button).performClick();
        // After the deletion is confirmed, the removal is two-way: alice keeps only carol and bob
        // has no friends left.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("carol", row(list, 0));
        assertEquals("[\"carol\"]", account("alice").get("friends").toString());
        assertEquals("[]", account("bob").get("friends").toString());
        // The action block hides once nothing is selected.
        assertEquals(View.GONE, root.findViewById(R.id.friend_action_layout).getVisibility());
    }

    @Test
    public void usersAreFoundAndInvited() {
        SearchFriendsActivity activity = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_recycle);
        ((TextView) activity.findViewById(R.id.address_edit)).setText("caro");
        // Four rows: the my_friends header, carol, the new_friends header and caroline.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(str(R.string.my_friends) + " carol " + str(R.string.new_friends) + " caroline",
                row(list, 0) + " " + row(list, 1) + " " + row(list, 2) + " " + row(list, 3));
        // Only a user who isn't a friend yet shows the invite hint.
        assertEquals(str(R.string.user_invite_hint), text(list.findViewHolderForAdapterPosition(3).itemView, R.id.status_text));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Clicking a current friend only shows a toast naming them.
        assertEquals(str(R.string.user_alredy_friend, "carol"), ShadowToast.getTextOfLatestToast());
        // Clicking caroline and confirming sends an invite, which sets RESULT_OK on the activity.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> str(R.string.invite_sended).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The first invite on the server records sender, receiver and the user_add_desc text
        // formatted with alice.
        JsonObject invite = ProfileTest.state.list("invites").get(0).getAsJsonObject();
        assertEquals("alice caroline " + str(R.string.user_add_desc, "alice"),
                invite.get("from").getAsString() + " " + invite.get("to").getAsString() + " " + invite.get("text").getAsString());

        ((TextView) activity.findViewById(R.id.address_edit)).setText("nobody");
        // A search with no match empties the list and shows the no-user text.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(str(R.string.search_no_user_text), text(activity.findViewById(R.id.search_friends_root), R.id.nodata_text));
    }
}
