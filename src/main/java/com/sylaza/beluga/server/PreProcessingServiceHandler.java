package com.sylaza.beluga.server;

import android.os.Bundle;
import android.os.RemoteException;

import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.contacts.Contact;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * First filter of the pod and contacts chains, so it sees every operation of both queues. It tells
 * the BelugaServiceHandlerHooks about login, logout and each successful request made while logged
 * in, and fills in the phone's contacts for a set_beluga_contacts that comes without them. Runs on
 * both queue threads at once, so it keeps no per-operation state.
 */
public class PreProcessingServiceHandler extends AbstractBelugaServiceHandlerFilter {
  /**
   * Same wait as MergedContactsServiceHandler allows the phone contacts.
   */
  private static final long PHONE_CONTACTS_TIMEOUT_SECONDS = 60L;

  private final List<BelugaServiceHandlerHook> hooks;
  private final AuthenticationManager authenticationManager;

  private volatile IBelugaService.Stub belugaService;

  @Inject
  public PreProcessingServiceHandler(List<BelugaServiceHandlerHook> hooks,
      AuthenticationManager authenticationManager) {
    super("PreProcessingServiceHandler");
    this.hooks = hooks;
    this.authenticationManager = authenticationManager;
  }

  public void setBelugaService(IBelugaService.Stub belugaService) {
    this.belugaService = belugaService;
  }

  @Override
  public OperationResult handleOperation(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    OperationResult result = super.handleOperation(operationName, operationParams, filterChain);

    // The login cookie is saved further down the chain, so after a login it is already there.
    if (result.success() && !"logout".equals(operationName)
        && authenticationManager.hasLoginCookie()) {
      for (BelugaServiceHandlerHook hook : hooks) {
        hook.afterSuccessfulLoggedinRequest();
      }
    }
    return result;
  }

  @Override
  protected OperationResult handleLogin(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return handleLoginOrSignup(operationName, operationParams, filterChain);
  }

  @Override
  protected OperationResult handleSignup(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return handleLoginOrSignup(operationName, operationParams, filterChain);
  }

  private OperationResult handleLoginOrSignup(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    for (BelugaServiceHandlerHook hook : hooks) {
      hook.beforeLogin();
    }
    OperationResult result = filterChain.handleOperation(operationName, operationParams);
    if (result.success()) {
      for (BelugaServiceHandlerHook hook : hooks) {
        hook.afterLogin();
      }
    }
    return result;
  }

  /**
   * The hooks hear of the logout whether or not the server could be told of it.
   */
  @Override
  protected OperationResult handleLogout(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    try {
      return filterChain.handleOperation(operationName, operationParams);
    } finally {
      // The user is logged out on this device even when the server could not be told.
      for (BelugaServiceHandlerHook hook : hooks) {
        hook.afterLogout();
      }
    }
  }

  /**
   * Callers start set_beluga_contacts with an empty Bundle; the contacts sent are all of the
   * phone's contacts, read on the PhoneContacts queue (never on this queue, which is busy with
   * this operation).
   */
  @Override
  protected OperationResult handleSetContacts(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    if (operationParams != null && operationParams.containsKey("contacts")) {
      return filterChain.handleOperation(operationName, operationParams);
    }

    Bundle params = operationParams == null ? new Bundle() : new Bundle(operationParams);
    params.putParcelableArrayList("contacts", getAllPhoneContacts());
    return filterChain.handleOperation(operationName, params);
  }

  private ArrayList<Contact> getAllPhoneContacts() throws Exception {
    final AtomicReference<OperationResult> resultRef = new AtomicReference<OperationResult>();
    final CountDownLatch latch = new CountDownLatch(1);

    Bundle phoneParams = new Bundle();
    phoneParams.putParcelable("getPhoneContactsParams", GetPhoneContactsParams.newBuilder().build());

    String id = belugaService.startOperation("get_phone_contacts", phoneParams);
    belugaService.registerCompletionHandler(id, new ICompletionHandler.Stub() {
      @Override
      public void onOperationCompleted(OperationResult result) throws RemoteException {
        resultRef.set(result);
        latch.countDown();
      }
    });

    if (!latch.await(PHONE_CONTACTS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
      throw new IllegalStateException("Timed out waiting for phone contacts");
    }
    OperationResult result = resultRef.get();
    if (!result.success()) {
      throw new IllegalStateException("Reading phone contacts failed: " + result.getErrorCode());
    }
    GetContactsResult getContactsResult = (GetContactsResult) result.getResultDataParcelable();
    return Lists.newArrayList(getContactsResult.getContacts());
  }
}
