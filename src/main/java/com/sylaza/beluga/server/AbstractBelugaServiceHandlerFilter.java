/*
 * Routes each service operation by name to its own overridable method, and by default every such
 * method passes the call on unchanged to the next handler in the chain. Subclasses override only
 * the operations they need to act on. Names that match no branch go straight to filterChain. Each
 * call is timed by a Tracer labelled with the filter's name.
 */
package com.sylaza.beluga.server;

import android.os.Bundle;

import com.sylaza.beluga.debug.Tracer;

public class AbstractBelugaServiceHandlerFilter implements BelugaServiceHandler.Filter {
  /**
   * Label for the Tracer started on each call, so traces show which filter the time was spent in.
   */
  private final String name;

  /**
   * Protected, so only subclasses or classes in this package can build a filter, each giving its
   * own trace name.
   */
  protected AbstractBelugaServiceHandlerFilter(String name) {
    this.name = name;
  }
  
  @Override
  public OperationResult handleOperation(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    // The tracer starts before dispatch and is stopped in the finally block, so the trace ends
    // whether the handler returns or throws.
    Tracer t = Tracer.startTracer(name);
    try {
      // Names are compared in order, and each branch returns, so exactly one method handles a
      // call. A null operationName matches no branch and falls through to the chain.
      if ("create_pod".equals(operationName)) {
        return handleCreatePod(operationName, operationParams, filterChain);
      } else if ("delete_pod".equals(operationName)) {
        return handleDeletePod(operationName, operationParams, filterChain);
      } else if ("delete_user".equals(operationName)) {
        return handleDeleteUser(operationName, operationParams, filterChain);
      } else if ("fetch_pods".equals(operationName)) {
        return handleFetchPods(operationName, operationParams, filterChain);
      } else if ("fetch_pod".equals(operationName)) {
        return handleFetchPod(operationName, operationParams, filterChain);
      } else if ("get_beluga_contacts".equals(operationName)) {
        return handleGetContacts(operationName, operationParams, filterChain);
      } else if ("load_more_updates".equals(operationName)) {
        return handleLoadMoreUpdates(operationName, operationParams, filterChain);
      } else if ("login".equals(operationName)) {
        return handleLogin(operationName, operationParams, filterChain);
      } else if ("logout".equals(operationName)) {
        return handleLogout(operationName, operationParams, filterChain);
      } else if ("modify_pod".equals(operationName)) {
        return handleModifyPod(operationName, operationParams, filterChain);
      } else if (OperationTypes.MODIFY_USER.equals(operationName)) {
        return handleModifyUser(operationName, operationParams, filterChain);
      } else if ("send".equals(operationName)) {
        return handleSend(operationName, operationParams, filterChain);
      } else if ("set_beluga_contacts".equals(operationName)) {
        return handleSetContacts(operationName, operationParams, filterChain);
      } else if ("set_user_image".equals(operationName)) {
        return handleSetUserImage(operationName, operationParams, filterChain);
      } else if ("set_pod_image".equals(operationName)) {
        return handleSetPodImage(operationName, operationParams, filterChain);
      } else if ("set_user_settings".equals(operationName)) {
        return handleSetUserSettings(operationName, operationParams, filterChain);
      } else if ("sign_up".equals(operationName)) {
        return handleSignup(operationName, operationParams, filterChain);
      } else if ("get_all_beluga_contacts".equals(operationName)) {
        return handleGetAllBelugaContacts(operationName, operationParams, filterChain);
      } else if ("get_merged_contacts".equals(operationName)) {
        return handleGetMergedContacts(operationName, operationParams, filterChain);
      } else if ("stitch_in_pod_update".equals(operationName)) {
        return handleStitchInPodUpdate(operationName, operationParams, filterChain);
      } else if ("share_image".equals(operationName)) {
    	return handleShareImage(operationName, operationParams, filterChain);	  
      } else if ("debug_trace_upload".equals(operationName)) {
        return handleDebugTraceUpload(operationName, operationParams, filterChain);
      } else if ("get_news".equals(operationName)) {
        return handleGetNews(operationName, operationParams, filterChain);
      } else {
        return filterChain.handleOperation(operationName, operationParams);
      }
    } finally {
      t.stop(10L);
    }
  }
  
  /**
   * Reached for create_pod. An override that returns without calling filterChain.handleOperation
   * ends the chain at this filter, and its result becomes the operation's result.
   */
  protected OperationResult handleCreatePod(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for delete_pod; the same params bundle object is handed on to the next handler.
   */
  protected OperationResult handleDeletePod(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for delete_user. Exceptions thrown by the next handler pass up through the dispatcher
   * to the caller.
   */
  protected OperationResult handleDeleteUser(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for fetch_pods, which both the search screen and the background refresh start.
   */
  protected OperationResult handleFetchPods(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for fetch_pod, which the background refresh starts for a single out-of-date pod.
   */
  protected OperationResult handleFetchPod(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for load_more_updates; by default it forwards unchanged.
   */
  protected OperationResult handleLoadMoreUpdates(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for login. An override can change the params before passing them on or change the
   * result after the chain returns.
   */
  protected OperationResult handleLogin(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for logout; by default it forwards unchanged.
   */
  protected OperationResult handleLogout(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for modify_pod; by default it forwards unchanged.
   */
  protected OperationResult handleModifyPod(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached when the name equals OperationTypes.MODIFY_USER.
   */
  protected OperationResult handleModifyUser(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for send; by default it forwards unchanged.
   */
  protected OperationResult handleSend(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for set_beluga_contacts.
   */
  protected OperationResult handleSetContacts(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for get_beluga_contacts, not for get_all_beluga_contacts.
   */
  protected OperationResult handleGetContacts(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for set_user_image; by default it forwards unchanged.
   */
  protected OperationResult handleSetUserImage(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for set_pod_image; by default it forwards unchanged.
   */
  protected OperationResult handleSetPodImage(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for set_user_settings; by default it forwards unchanged.
   */
  protected OperationResult handleSetUserSettings(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for sign_up.
   */
  protected OperationResult handleSignup(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for stitch_in_pod_update; by default it forwards unchanged.
   */
  protected OperationResult handleStitchInPodUpdate(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for share_image; by default it forwards unchanged.
   */
  protected OperationResult handleShareImage(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for debug_trace_upload; by default it forwards unchanged.
   */
  protected OperationResult handleDebugTraceUpload(String operationName,
      Bundle operationParams, BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for get_all_beluga_contacts.
   */
  protected OperationResult handleGetAllBelugaContacts(String operationName,
      Bundle operationParams, BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for get_merged_contacts, the operation the search screen starts for contacts.
   */
  protected OperationResult handleGetMergedContacts(String operationName,
      Bundle operationParams, BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }

  /**
   * Reached for get_news; by default it forwards unchanged.
   */
  protected OperationResult handleGetNews(String operationName, Bundle operationParams,
      BelugaServiceHandler filterChain) throws Exception {
    return filterChain.handleOperation(operationName, operationParams);
  }
}
