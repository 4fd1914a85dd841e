/*
 * Lists the pod's members and pending invites, each group sorted by full name, in an injected
 * adapter. updateList must run first: it stores the summary that the context menu needs and fills
 * the adapter. Tapping a user opens that member's view. A long press builds a fresh set of member
 * commands whose list positions become the menu item ids, and the set is kept until the menu
 * closes so the chosen id can be mapped back to a command.
 */
package com.sylaza.beluga.podview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.member.MemberCommand;
import com.sylaza.beluga.member.MemberCommands;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import roboguice.inject.InjectView;

public class PodViewMembersActivityTab extends
		BelugaActivity {

	@InjectView(R.id.members_list)
	private ListView listView;
	@InjectView(R.id.members_list_add_button)
	private Button addMembersButton;

	@Inject
	private DataCache dataCache;
	
	private String meUserId;
	private boolean isCreator;
	private String creatorId;
	private PodSummary podSummary;
	
	@Inject
	private PodMemberListAdapter listAdapter;

	@Inject
	private Provider<MemberCommands> memberCommandsProvider;
	
	private MemberCommands memberCommandsForActiveMenu;
	
	private PodViewActivity parentActivity;

	@Override
	protected void onBeforeActivityCreate(Bundle savedInstanceState) {
		super.onBeforeActivityCreate(savedInstanceState);
		setContentView(R.layout.pod_view_members_tab);
	}

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		
		parentActivity = (PodViewActivity) getParent();
		
		listView.setAdapter(listAdapter);
		listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View v,
							int position, long id) {
						onItemClicked(position);
					}
				});

		registerForContextMenu(listView);

		addMembersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parentActivity.gotoAddMemberActivity();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		parentActivity = null;
	}

	/**
	 * Members and invites whose user is not in the cache are dropped from the list. Both lists are
	 * sorted with String.compareTo on full names, so the order is case-sensitive.
	 */
	void updateList(PodSummary summary) {

		podSummary = summary;
		
		List<PodMember> members = summary.getMembersWithoutInvites();

		List<User> users = Lists.newArrayListWithExpectedSize(members.size());
		for (PodMember member : members) {
			User user = dataCache.getUserById(member.getUserId());
			if (user != null) {
				users.add(user);
			}
		}

		List<PodMember> invites = summary.getInvitesWithoutBecames();

		List<User> inviteUsers = Lists.newArrayListWithExpectedSize(invites
				.size());
		for (PodMember member : invites) {
			User user = dataCache.getUserById(member.getUserId());
			if (user != null) {
				inviteUsers.add(user);
			}
		}

		Collections.sort(users, new Comparator<User>() {
			public int compare(User u1, User u2) {
				String fn1 = u1.getName().getFullName();
				String fn2 = u2.getName().getFullName();
				return fn1.compareTo(fn2);
			}
		});

		Collections.sort(inviteUsers, new Comparator<User>() {
			public int compare(User u1, User u2) {
				String fn1 = u1.getName().getFullName();
				String fn2 = u2.getName().getFullName();
				return fn1.compareTo(fn2);
			}
		});

		// notifyDataSetChanged makes the list redraw with the new member and invite lists.
		listAdapter.setMembers(users, inviteUsers, summary.getCreatorId());
		listAdapter.notifyDataSetChanged();
		
		meUserId = dataCache.getMeUser().getId();
		isCreator = Objects.equal(meUserId, summary.getCreatorId());
		creatorId = summary.getCreatorId();
	}

	/**
	 * Rows that are not User objects do nothing when clicked. For a User, a content URI built from
	 * the pod id and user id is opened with ACTION_VIEW.
	 */
	private void onItemClicked(int position) {

		Object item = listAdapter.getItem(position);
		if (item instanceof User) {
			User user = (User) item;
			Uri uri = Uri.parse("content://sylaza.com/members/" + parentActivity.getPodId() + "/" + user.getId());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// No menu is built until updateList has stored a summary.
		if (v == listView && podSummary != null) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Object item = listAdapter.getItem(info.position);
			if (item instanceof User) {
				User user = (User) item;
				
				// Each menu gets a new MemberCommands from the provider, set up for this pod and
				// user.
				MemberCommands memberCommands = memberCommandsProvider.get();
				memberCommands.init(podSummary, user);

				menu.setHeaderTitle(user.getName().getFullName());
				List<MemberCommand> commands = memberCommands.getCommands();
				for (int i = 0; i < commands.size(); i++) {
					// The item id is the command's index, which onContextItemSelected uses to find
					// the command again.
					menu.add(0, i, i, commands.get(i).getTitle());
				}
				
				memberCommandsForActiveMenu = memberCommands;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (memberCommandsForActiveMenu != null) {
			List<MemberCommand> commands = memberCommandsForActiveMenu.getCommands();
			int index = item.getItemId();
			// An id outside the command list goes to the superclass instead.
			if (index < commands.size()) {
				MemberCommand command = commands.get(index);
				command.start();
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		
		// Dropping the commands here means a later selection can't run commands from a menu that
		// has closed.
		if (memberCommandsForActiveMenu != null) {
			memberCommandsForActiveMenu = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses go to the parent activity and do not run the default back handling.
		parentActivity.onChildBackPressed();
	}
	
}
