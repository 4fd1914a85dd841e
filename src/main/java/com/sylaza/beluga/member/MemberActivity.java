/*
 * Shows one pod member's picture, name and email, with a list of actions for that member. The pod
 * and user ids come from the launching intent's URI path. If the cache lacks the pod or user, or
 * the user is not a member of the pod, the screen finishes. MemberCommands builds the action list
 * for that pod and user, and the nested adapter renders it. Tapping a row calls that command's
 * start. onResume repeats the same checks, so the screen closes once the pod, user or membership
 * is gone from the cache.
 */
package com.sylaza.beluga.member;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

public class MemberActivity extends BelugaActivity {

  @Inject private DataCache dataCache;
  @Inject private PodDisplayLogic podDisplayLogic;
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private UserTileUtils userTileUtils;
  @Inject private MemberCommands memberCommands;
  @Inject private CommandListAdapter commandListAdapter;
  @InjectView(R.id.member_toolbar) private TitleBar titlebar;
  @InjectView(R.id.member_img) private UrlImage userImage;
  @InjectView(R.id.member_name) private TextView ttName;
  @InjectView(R.id.member_email) private TextView ttEmail;
  @InjectView(R.id.member_command_list) private ListView commandsListView;

  /**
   * Kept as fields so that onResume can repeat the lookups without parsing the intent again.
   */
  private String podId;
  private String userId;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.member_view);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    // get IDs of pod and user to show
    Intent intent = getIntent();
    // A URI without data throws here, and the path needs at least three segments; for example, the
    // path /m/p1/u2 gives segments [m, p1, u2], so podId is p1 and userId is u2.
    Uri data = intent.getData();
    List<String> pathSegments = data.getPathSegments();
    this.podId = pathSegments.get(1);
    this.userId = pathSegments.get(2);

    // get pod and user, and make sure they are both there, and the user is a member of the pod
    PodSummary podSummary = dataCache.getPodSummaryById(podId);
    User user = dataCache.getUserById(userId);
    // The pod's own member lookup also rejects a user who is cached but does not belong to this
    // pod.
    if (podSummary == null || user == null || podSummary.getMemberById(userId) == null) {
      finish();
    } else {
      // set title bar
      titlebar.setTitle(podDisplayLogic.getPodNameForPodTitlebar(podSummary));

      // set user icon with rounded corners
      userImage.setImageLoadedListener(userTileUtils.getListenerForRoundedImages());
      userImage.setUrl(dataCache.getUserImageUri(user.getId(), IconTileSize.MEDIUM));
      // The placeholder is chosen from the user id, so a given user gets the same default image
      // while the URL loads.
      userImage.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultLargeImageResourceForUser(user.getId()));

      //  set user info
      ttName.setText(user.getName().getFullName());
      ttEmail.setText(user.getEmailAddress());

      // set up commands
      memberCommands.init(podSummary, user);
      // The adapter is attached while it still holds its empty list; setCommands then notifies the
      // list view to redraw with the real entries.
      commandsListView.setAdapter(commandListAdapter);
      commandListAdapter.setCommands(memberCommands.getCommands());
      commandsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          // The row position maps straight into the adapter's command list, because getItem
          // indexes that list directly.
          MemberCommand command = commandListAdapter.getItem(i);
          command.start();
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // get pod and user, and make sure they are both there, and the user is a member of the pod
    PodSummary podSummary = dataCache.getPodSummaryById(podId);
    User user = dataCache.getUserById(userId);
    // This check runs on every resume, including the first one right after onActivityCreate, so a
    // failed lookup there is simply repeated.
    if (podSummary == null || user == null || podSummary.getMemberById(userId) == null) {
      finish();
    }
  }

  private static class CommandListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    /**
     * Starts empty, so getCount returns 0 if the list view asks for rows before setCommands is
     * called.
     */
    private List<MemberCommand> commands = Collections.emptyList();

    @Inject
    CommandListAdapter(LayoutInflater layoutInflater) {
      this.layoutInflater = layoutInflater;
    }

    void setCommands(List<MemberCommand> commands) {
      this.commands = commands;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return commands.size();
    }

    @Override
    public MemberCommand getItem(int i) {
      return commands.get(i);
    }

    @Override
    public long getItemId(int i) {
      // The row position serves as the id, because the commands carry no id of their own.
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      // inflate row
      if (view == null) {
        // A recycled row is reused as is; only a missing one is inflated, with no parent view.
        view = layoutInflater.inflate(R.layout.member_view_command_item, null);
      }

      // get views
      ImageView img = (ImageView) view.findViewById(R.id.member_view_command_image);
      TextView ttName = (TextView) view.findViewById(R.id.member_view_command_name);
      TextView ttDesc = (TextView) view.findViewById(R.id.member_view_command_description);

      // populate with command information
      MemberCommand command = getItem(i);
      // Every field is set on each call, so a recycled row never shows text or an icon left over
      // from another command.
      ttName.setText(command.getTitle());
      ttDesc.setText(command.getDescription());
      img.setImageResource(command.getDrawableResourceIcon());

      return view;
    }
  }

}
