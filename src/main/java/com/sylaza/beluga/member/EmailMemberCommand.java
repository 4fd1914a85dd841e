/*
 * Menu entry that lets the user email one address through any app that accepts ACTION_SEND. init
 * stores the address, which also serves as the entry's description line. start builds a send
 * intent addressed to it and wraps that intent in a chooser.
 */
package com.sylaza.beluga.member;

import android.content.Context;
import android.content.Intent;

import com.sylaza.beluga.R;
import com.google.inject.Inject;

public class EmailMemberCommand implements MemberCommand {
  private final Context context;
  private String emailAddress;

  @Inject
  public EmailMemberCommand(Context context) {
    this.context = context;
  }

  public void init(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  @Override
  public String getTitle() {
    return context.getString(R.string.pod_member_email_menu_title);
  }

  @Override
  public String getDescription() {
    return emailAddress;
  }

  @Override
  public int getDrawableResourceIcon() {
    return R.drawable.action_mail;
  }

  @Override
  public void start() {
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("text/html");
    // EXTRA_EMAIL expects a String array of recipients, so the single address is wrapped in a
    // one-element array.
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});

    // Use a chooser so the user can pick which application handles the email.
    String chooserTitle = context.getString(R.string.pod_member_email_menu_dialog_chooser);
    context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
  }

}
