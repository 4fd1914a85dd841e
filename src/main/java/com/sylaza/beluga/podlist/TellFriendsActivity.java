/*
 * Presents three invite buttons: a Facebook wall post run through a composable operation, an email
 * invite and an SMS invite, each opened through a chooser. The layout is set in
 * onBeforeActivityCreate, ahead of onActivityCreate, where the injected button fields get their
 * click listeners. Each click handler also reports its invite kind through BelugaFlurry.
 */
package com.sylaza.beluga.podlist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.facebook.FacebookWallInviteOperation;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.pods.User;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class TellFriendsActivity extends BelugaActivity {

   @InjectView(R.id.tell_friends_facebook_button)
   private Button facebookButton;
   @InjectView(R.id.tell_friends_email_button)
   private Button emailButton;
   @InjectView(R.id.tell_friends_sms_button)
   private Button smsButton;

   @Inject
   private BelugaFlurry belugaFlurry;
   @Inject
   private DataCache dataCache;
   @Inject
   private FacebookWallInviteOperation facebookWallInviteOperation;

   @Override
   protected void onBeforeActivityCreate(Bundle savedInstanceState) {
      super.onBeforeActivityCreate(savedInstanceState);
      setContentView(R.layout.tell_friends);
   }

   @Override
   public void onActivityCreate(Bundle savedInstanceState) {
      super.onActivityCreate(savedInstanceState);

      // The operation is registered with the activity before any button click can start it.
      addComposableOperation(facebookWallInviteOperation);

      facebookButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onFacebookButtonClicked();
         }
      });

      emailButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onEmailButtonClicked();
         }
      });

      smsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onSmsButtonClicked();
         }
      });
   }

   private void onFacebookButtonClicked() {
      // The report is sent before the operation starts, so it counts attempts rather than
      // completed posts.
      belugaFlurry.reportStartFacebookInvite();
      facebookWallInviteOperation.start();
   }

   /**
    * The body is formatted with the current user's first name, then leading and trailing
    * whitespace is stripped from each of its lines.
    */
   private void onEmailButtonClicked() {
      User meUser = dataCache.getMeUser();
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/html");
      intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_invite_subject));
      String emailBody = StringUtil.stripLeadingTrailingWhitespaceOnEachLine(
            getString(R.string.email_invite_body, meUser.getName().getFirstName()));
      intent.putExtra(Intent.EXTRA_TEXT, emailBody);
      // A fixed BCC recipient is added to every email invite.
      intent.putExtra(Intent.EXTRA_BCC, new String[] { "invite+android@app.example" });
      startActivity(
            Intent.createChooser(
                  intent,
                  getString(R.string.tell_friends_send_mail_title)));
      // Reported after startActivity returns, whether or not the user picks an app or sends the
      // message.
      belugaFlurry.reportStartEmailInvite();
   }

   private void onSmsButtonClicked() {
      Intent sendIntent = new Intent(Intent.ACTION_VIEW);
      // A bare "sms:" URI carries no number, so the recipient is chosen in the messaging app. The
      // body travels in the "sms_body" extra.
      sendIntent.setData(Uri.parse("sms:"));
      sendIntent.putExtra("sms_body", getString(R.string.sms_invite_body));
      startActivity(Intent.createChooser(
            sendIntent,
            getString(R.string.tell_friends_send_sms_title)));
      belugaFlurry.reportStartSmsInvite();
   }
}
